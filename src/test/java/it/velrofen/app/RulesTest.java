/*
 * Calls the scanner's rule classes directly and asserts on the codes and values they return. The
 * rules covered are draft price normalization and validation, the analysis reply contract, the
 * submission request and reply contract, page fingerprints and outcome mapping, catalog product
 * matching, and business suggestion filtering and labels. Each test builds its input in memory.
 * The JSON cases start from the valid fixtures analysis() and submission() and change a single
 * field per assertion.
 */
package it.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the scanner and the catalog rest on, through their own classes. */
public class RulesTest {
    /**
     * Fixes the category as "Pizze", the confidence as 90 and the other two text arguments as
     * empty strings, so that tests vary only the name, the price and the page.
     */
    private static Scanner827DraftValidator.InputRow row(String name, String price, int page) {
        return new Scanner827DraftValidator.InputRow("Pizze", name, "", price, "", page, 90);
    }

    @Test
    public void draftPricesAreNormalizedAndTheFirstErrorIsReported() {
        // Both grouping styles, "1.234,50" and "1,234.50", give 1234.50, and a leading euro sign
        // is dropped. Zero, a negative value, the ambiguous "1.234" and 1000000 all come back as
        // an empty string, which is how a rejected price shows.
        assertEquals("12.50", Scanner827DraftValidator.normalizedPrice("12,5"));
        assertEquals("1234.50", Scanner827DraftValidator.normalizedPrice("1.234,50"));
        assertEquals("1234.50", Scanner827DraftValidator.normalizedPrice("1,234.50"));
        assertEquals("3.00", Scanner827DraftValidator.normalizedPrice("€ 3"));
        assertEquals("", Scanner827DraftValidator.normalizedPrice("0"));
        assertEquals("", Scanner827DraftValidator.normalizedPrice("-2"));
        assertEquals("", Scanner827DraftValidator.normalizedPrice("1.234"));
        assertEquals("", Scanner827DraftValidator.normalizedPrice("1000000"));

        // Checks run in this order: business name (a single blank counts as missing), locality,
        // presence of rows, then each row. Only the first failure is reported.
        assertEquals("business_required", Scanner827DraftValidator.validate(" ", "Milano", "", List.of()).error);
        assertEquals("locality_required", Scanner827DraftValidator.validate("Bar", "", "", List.of()).error);
        assertEquals("no_rows", Scanner827DraftValidator.validate("Bar", "Milano", "", List.of()).error);
        // The second row has both a blank name and the bad price "x", yet the code is
        // row_name_required. This shows the name is checked before the price within a row.
        assertEquals("row_name_required", Scanner827DraftValidator.validate("Bar", "Milano", "",
                List.of(row("Caffè", "1", 1), row(" ", "x", 1))).error);
        // A valid result keeps the rows in order and stores "1,2" as the decimal 1.20. The page
        // number 9 comes back as 6.
        Scanner827DraftValidator.Result ok = Scanner827DraftValidator.validate("Bar", "Milano", "",
                List.of(row("Caffè", "1,2", 9), row("Cornetto", "1.5", 1)));
        assertTrue(ok.valid);
        assertEquals("1.20", ok.rows.get(0).price.toPlainString());
        assertEquals(6, ok.rows.get(0).page);
        assertEquals("Cornetto", ok.rows.get(1).name);
    }

    /**
     * This is the smallest reply the contract accepts: a menu with outcome OK, read from images as
     * one logical document, images not persisted, and one page whose status reports one item. It
     * has one category holding one item whose price is a JSON number.
     */
    private static JSONObject analysis() throws Exception {
        JSONObject item = new JSONObject().put("name", "Margherita").put("price", 6.5)
                .put("page_number", 1).put("confidence", 90);
        return new JSONObject().put("document_type", "menu").put("analysis_outcome", "OK")
                .put("input_mode", "images").put("document_mode", "single_logical_document")
                .put("images_persisted", false).put("page_count", 1)
                .put("page_statuses", new JSONArray().put(new JSONObject().put("page_number", 1)
                        .put("status", "OK").put("item_count", 1)))
                .put("categories", new JSONArray().put(new JSONObject().put("name", "Pizze")
                        .put("items", new JSONArray().put(item))));
    }

    @Test
    public void analysisContractAcceptsOnlyTheAgreedShape() throws Exception {
        Scanner827AnalysisContract.Result ok = Scanner827AnalysisContract.interpret(200, analysis());
        assertTrue(ok.isSuccess());
        assertEquals("OK", ok.outcome);
        // Each assertion here breaks one field of the accepted body, and each one maps to
        // invalid_edge_contract. The broken fields are an outcome of NOT_MENU on this body, images
        // reported as persisted, a page count of 2 beside a single page status, and a price sent
        // as the text "6,50".
        assertEquals("invalid_edge_contract",
                Scanner827AnalysisContract.interpret(200, analysis().put("analysis_outcome", "NOT_MENU")).errorCode);
        assertEquals("invalid_edge_contract",
                Scanner827AnalysisContract.interpret(200, analysis().put("images_persisted", true)).errorCode);
        assertEquals("invalid_edge_contract",
                Scanner827AnalysisContract.interpret(200, analysis().put("page_count", 2)).errorCode);
        JSONObject textPrice = analysis();
        textPrice.getJSONArray("categories").getJSONObject(0).getJSONArray("items").getJSONObject(0).put("price", "6,50");
        assertEquals("invalid_edge_contract", Scanner827AnalysisContract.interpret(200, textPrice).errorCode);
        // A 401 gives authentication_required even when the body is valid. A 429 whose body reason
        // is quota reports quota as the error code.
        assertEquals("authentication_required", Scanner827AnalysisContract.interpret(401, analysis()).errorCode);
        assertEquals("quota", Scanner827AnalysisContract.interpret(429, new JSONObject().put("reason", "quota")).errorCode);
        // A 200 with status FALLBACK is not classed as an error. It comes back as the separate
        // fallback kind.
        assertEquals(Scanner827AnalysisContract.KIND_FALLBACK, Scanner827AnalysisContract.interpret(200,
                new JSONObject().put("status", "FALLBACK")).kind);
    }

    /**
     * Builds a request that passes validation. It has UUID-form session and submission ids, a
     * business name and city, and explicit JSON null coordinates. Its one item carries provenance
     * schema scanner827-v1, with each of the ten listed fields marked ai.
     */
    private static JSONObject submission() throws Exception {
        JSONObject provenance = new JSONObject().put("schema", "scanner827-v1");
        for (String field : new String[]{"category", "name", "variant", "price", "description", "page",
                "confidence", "business_name", "business_locality", "business_address"}) {
            provenance.put(field, "ai");
        }
        return new JSONObject().put("scan_session_id", "3f6b2a1e-8c4d-4e5f-9a7b-1c2d3e4f5a60")
                .put("submission_id", "7a8b9c0d-1e2f-4a3b-8c4d-5e6f7a8b9c01")
                .put("business_name", "Bar").put("business_city", "Milano")
                .put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL)
                .put("items", new JSONArray().put(new JSONObject().put("name", "Caffè").put("price", "1.20")
                        .put("page", 1).put("confidence", 90).put("provenance", provenance)));
    }

    @Test
    public void submitContractChecksTheRequestAndTheReply() throws Exception {
        // An empty string means no problem was found. A short dashed id that is not a full UUID, a
        // latitude set while longitude stays null, and a provenance value such as guess each map
        // to their own code.
        assertEquals("", Scanner827SubmitContract.validateRequest(submission()));
        assertEquals("invalid_submission_id",
                Scanner827SubmitContract.validateRequest(submission().put("submission_id", "1-2-3-4-5")));
        assertEquals("invalid_coordinates",
                Scanner827SubmitContract.validateRequest(submission().put("latitude", 45.4)));
        JSONObject noProvenance = submission();
        noProvenance.getJSONArray("items").getJSONObject(0).getJSONObject("provenance").put("price", "guess");
        assertEquals("invalid_provenance", Scanner827SubmitContract.validateRequest(noProvenance));

        String id = "7a8b9c0d-1e2f-4a3b-8c4d-5e6f7a8b9c01";
        // The reply echoes the id in upper case and is still accepted, so the id comparison
        // ignores case. observation_count must equal the expected count passed last: 2 succeeds, 1
        // fails. A reply naming a different submission id is rejected.
        JSONObject reply = new JSONObject().put("submission_id", id.toUpperCase()).put("observation_count", 2)
                .put("idempotent", true).put("status", "pending_review");
        Scanner827SubmitContract.Response accepted = Scanner827SubmitContract.interpretResponse(200, reply, id, 2);
        assertTrue(accepted.success);
        assertTrue(accepted.idempotent);
        assertEquals("invalid_submission_response",
                Scanner827SubmitContract.interpretResponse(200, reply, id, 1).errorCode);
        assertEquals("invalid_submission_response", Scanner827SubmitContract.interpretResponse(200,
                reply.put("submission_id", "3f6b2a1e-8c4d-4e5f-9a7b-1c2d3e4f5a60"), id, 2).errorCode);
        // On a 400 the body's error field becomes the error code.
        assertEquals("no_valid_items", Scanner827SubmitContract.interpretResponse(400,
                new JSONObject().put("error", "no_valid_items"), id, 2).errorCode);
    }

    @Test
    public void pageRulesFingerprintsAndOutcomes() {
        // Pages 1 and 3 have hashes "AA" and "aa" and are reported as the duplicate pair, so
        // hashes are compared without regard to case.
        List<Scanner827Rules.PageDescriptor> pages = new ArrayList<>();
        pages.add(new Scanner827Rules.PageDescriptor(1, 10, 10, 100, "AA"));
        pages.add(new Scanner827Rules.PageDescriptor(2, 10, 10, 100, "bb"));
        pages.add(new Scanner827Rules.PageDescriptor(3, 10, 10, 100, "aa"));
        Scanner827Rules.BlockFingerprint block = Scanner827Rules.documentFingerprint(pages);
        assertEquals(1, block.duplicatePageA);
        assertEquals(3, block.duplicatePageB);
        List<Scanner827Rules.PageDescriptor> reordered = List.of(pages.get(1), pages.get(0), pages.get(2));
        // The same pages in a different order give a different fingerprint, so page order is part
        // of it.
        assertNotEquals(block.fingerprint, Scanner827Rules.documentFingerprint(reordered).fingerprint);
        pages.add(new Scanner827Rules.PageDescriptor(4, 10, 10, 0, "cc"));
        // Adding a page whose fourth value is 0 makes the fingerprint for the whole set empty.
        assertEquals("", Scanner827Rules.documentFingerprint(pages).fingerprint);

        // A known outcome in the first argument is kept even though the second says OK. With
        // "menu" and the unknown "strano", the result is OK.
        assertEquals("NOT_MENU", Scanner827Rules.normalizeOutcome("NOT_MENU", "OK"));
        assertEquals("OK", Scanner827Rules.normalizeOutcome("menu", "strano"));
        // A not_relevant page asks the user to replace or remove it. An unknown status asks only
        // for a replacement, and OK needs no action.
        assertEquals("REPLACE_OR_REMOVE", Scanner827Rules.pageAction("not_relevant"));
        assertEquals("REPLACE", Scanner827Rules.pageAction("mai visto"));
        assertEquals("NONE", Scanner827Rules.pageAction("OK"));
        // "6.5" and "6,50" count as the same price, so provenance stays ai. A name changed only in
        // letter case already counts as a user edit.
        assertEquals("ai", Scanner827Rules.priceProvenance("6.5", "6,50"));
        assertEquals("user", Scanner827Rules.textProvenance("margherita", "Margherita"));
        assertTrue(Scanner827Rules.pricesConflict("6,50", "7"));
        // Two different prices conflict, but a non-numeric value such as n.d. does not.
        assertFalse(Scanner827Rules.pricesConflict("6,50", "n.d."));
    }

    @Test
    public void productsMatchByAliasAccentsAndSafeOcrSlipsOnly() {
        // Three products, the first with the extra alias Bufala.
        LocalSemanticKnowledgeProvider catalog = new LocalSemanticKnowledgeProvider()
                .addProduct("1", "Mozzarella di bufala", "Antipasti", "Bufala")
                .addProduct("2", "Caffè latte", "Caffetteria")
                .addProduct("3", "Mozzarella", "Antipasti");
        // CAFFE-LATTE finds Caffè latte despite the case, the hyphen and the missing accent. The
        // hint bufala picks product 1 through its alias while the name "ignored" plays no part.
        // The truncated MOZZARE still reaches Mozzarella.
        assertEquals("2", catalog.findBestProduct("CAFFE-LATTE", null).catalogItemId);
        assertEquals("1", catalog.findBestProduct("ignored", "bufala").catalogItemId);
        assertEquals("3", catalog.findBestProduct("MOZZARE", null).catalogItemId);
        // One word of a longer name (Latte) and a two-letter fragment find nothing. A provider
        // from unavailable() returns null here even for an exact name.
        assertNull(catalog.findBestProduct("Latte", null));
        assertNull(catalog.findBestProduct("Mo", null));
        assertNull(LocalSemanticKnowledgeProvider.unavailable().addProduct("4", "Espresso", "Bar")
                .findBestProduct("Espresso", null));
    }

    @Test
    public void businessSuggestionsAreUniqueLimitedAndLabelledWithoutRepeats() throws Exception {
        JSONArray rows = new JSONArray();
        // Nine rows with ids "0" to "8", except that row 2 reuses "1". Row 0 is then replaced by
        // one with no id. After dropping the id-less row and the repeated "1", seven ids remain
        // (1, 3, 4, 5, 6, 7, 8). The list stops at six, and the second entry is B3.
        for (int i = 0; i < 9; i++) rows.put(new JSONObject().put("id", i == 2 ? "1" : String.valueOf(i)).put("name", "B" + i));
        rows.put(0, new JSONObject().put("name", "senza id"));
        List<JSONObject> unique = Suggestion841.uniqueBusinesses(rows);
        assertEquals(6, unique.size());
        assertEquals("B3", unique.get(1).getString("name"));
        // Here the label joins name, address and province but leaves out Milano, which already
        // appears in the address. A latitude of 95 is outside ±90, so the business counts as
        // having no coordinates.
        JSONObject business = new JSONObject().put("name", "Bar Roma").put("address", "Via Milano 3")
                .put("city", "Milano").put("province", "MI").put("latitude", 95).put("longitude", 9);
        assertEquals("Bar Roma · Via Milano 3 · MI", Suggestion841.businessLabel(business));
        assertFalse(Suggestion841.hasCoordinates(business));
    }
}
