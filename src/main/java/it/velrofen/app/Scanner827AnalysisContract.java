/*
 * Turns an HTTP status and JSON body from the menu analysis service into a Result of one of three
 * kinds: success, fallback or error. interpret checks the authentication statuses first, then any
 * other non-2xx code, then a fallback marker. Only after that does it run validateSuccessBody, and
 * every one of its shape checks must pass before the outcome, reason and page count are read. Each
 * string that passes through is whitespace-collapsed and trimmed by clean, including inside the
 * Result constructor.
 */
package it.velrofen.app;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Scanner827AnalysisContract {
    /**
     * These are the values of Result.kind; isSuccess compares against KIND_SUCCESS, and a null
     * kind given to the constructor becomes KIND_ERROR.
     */
    static final String KIND_SUCCESS = "success";
    static final String KIND_FALLBACK = "fallback";
    static final String KIND_ERROR = "error";

    private Scanner827AnalysisContract() {
    }

    static Result interpret(int status, JSONObject response) {
        // A null response is treated as an empty object, so the optString reads below return their
        // defaults instead of throwing.
        JSONObject body = response != null ? response : new JSONObject();
        if (status == 401) return error("authentication_required");
        if (status == 403) return error("price_hunter_required");
        if (status < 200 || status >= 300) {
            // The "error" field is preferred over "reason". The inner default is used only when
            // "error" is absent, so an "error" that is present but blank gives analysis_failed
            // rather than the "reason" value.
            String reason = clean(body.optString("error", body.optString("reason", "analysis_failed")));
            return error(reason.isEmpty() ? "analysis_failed" : reason);
        }
        // A 2xx body whose status is "fallback", in any letter case, skips validation entirely;
        // its outcome stays empty and its page count stays zero.
        if ("fallback".equalsIgnoreCase(clean(body.optString("status", "")))) {
            String reason = clean(body.optString("reason", "analysis_failed"));
            return new Result(KIND_FALLBACK, reason.isEmpty() ? "analysis_failed" : reason, "", "", 0);
        }
        // A single failed shape check turns the whole response into an invalid_edge_contract
        // error.
        String validationError = validateSuccessBody(body);
        if (!validationError.isEmpty()) return error(validationError);
        // Validation has already made document_type and analysis_outcome agree, so this gives
        // NOT_MENU for not_menu documents and the given outcome otherwise.
        String outcome = Scanner827Rules.normalizeOutcome(body.optString("document_type", ""), body.optString("analysis_outcome", ""));
        String reason = clean(body.optString("outcome_reason", ""));
        // Validation has already limited this value to the range 1 to 6.
        int pageCount = body.optInt("page_count", 0);
        return new Result(KIND_SUCCESS, "", outcome, reason, pageCount);
    }

    /**
     * Immutable result of interpret. errorCode is filled only for the error and fallback kinds,
     * while outcome, outcomeReason and pageCount are filled only for success.
     */
    static final class Result {
        final String kind;
        final String errorCode;
        final String outcome;
        final String outcomeReason;
        final int pageCount;

        Result(String kind, String errorCode, String outcome, String outcomeReason, int pageCount) {
            this.kind = kind == null ? KIND_ERROR : kind;
            this.errorCode = clean(errorCode);
            this.outcome = clean(outcome);
            this.outcomeReason = clean(outcomeReason);
            // Negative counts are clamped to zero.
            this.pageCount = Math.max(0, pageCount);
        }

        boolean isSuccess() {
            return KIND_SUCCESS.equals(kind);
        }
    }

    private static Result error(String code) {
        return new Result(KIND_ERROR, code, "", "", 0);
    }

    /**
     * Returns "" when every check passes, otherwise invalid_edge_contract from the first check
     * that fails. Letter case is ignored for document_type and analysis_outcome but not for
     * input_mode or document_mode.
     */
    private static String validateSuccessBody(JSONObject body) {
        String documentType = clean(body.optString("document_type", "")).toLowerCase(Locale.ROOT);
        String outcome = clean(body.optString("analysis_outcome", "")).toUpperCase(Locale.ROOT);
        if (!("menu".equals(documentType)
                || "price_list".equals(documentType)
                || "not_menu".equals(documentType))) {
            return "invalid_edge_contract";
        }
        if (!("OK".equals(outcome)
                || "PARTIAL_READ".equals(outcome)
                || "LOW_QUALITY".equals(outcome)
                || "NOT_MENU".equals(outcome))) {
            return "invalid_edge_contract";
        }
        // The not_menu type and the NOT_MENU outcome must appear together or not at all, so menu
        // with NOT_MENU fails, and so does not_menu with OK.
        if ("not_menu".equals(documentType) != "NOT_MENU".equals(outcome)) {
            return "invalid_edge_contract";
        }
        if (!"images".equals(clean(body.optString("input_mode", "")))) {
            return "invalid_edge_contract";
        }
        if (!"single_logical_document".equals(clean(body.optString("document_mode", "")))) {
            return "invalid_edge_contract";
        }
        // The default of true means a missing images_persisted flag fails; only an explicit false
        // passes.
        if (body.optBoolean("images_persisted", true)) {
            return "invalid_edge_contract";
        }
        int pageCount = body.optInt("page_count", 0);
        if (pageCount < 1 || pageCount > 6) {
            return "invalid_edge_contract";
        }
        JSONArray pageStatuses = body.optJSONArray("page_statuses");
        // Exactly one status entry is required per declared page.
        if (pageStatuses == null || pageStatuses.length() != pageCount) {
            return "invalid_edge_contract";
        }
        Set<Integer> pages = new HashSet<>();
        for (int i = 0; i < pageStatuses.length(); i++) {
            JSONObject status = pageStatuses.optJSONObject(i);
            if (status == null) return "invalid_edge_contract";
            int page = status.optInt("page_number", -1);
            // Page numbers must run 1, 2, 3 and so on in array order, so an array numbered [2, 1]
            // fails at index 0.
            if (page != i + 1 || !pages.add(page)) return "invalid_edge_contract";
            String pageStatus = Scanner827Rules.normalizePageStatus(status.optString("status", ""));
            // The raw status must already be a known value, ignoring letter case. For example,
            // "ok" passes because both sides give OK, while "bogus" normalizes to UNKNOWN but
            // compares as BOGUS and fails.
            if (!pageStatus.equals(clean(status.optString("status", "")).toUpperCase(Locale.ROOT))) {
                return "invalid_edge_contract";
            }
            // A missing item_count defaults to -1 and fails.
            if (status.optInt("item_count", -1) < 0) return "invalid_edge_contract";
        }
        JSONArray categories = body.optJSONArray("categories");
        // An empty categories array passes; only a missing one fails.
        if (categories == null) return "invalid_edge_contract";
        for (int categoryIndex = 0; categoryIndex < categories.length(); categoryIndex++) {
            JSONObject category = categories.optJSONObject(categoryIndex);
            if (category == null) return "invalid_edge_contract";
            // Only the presence of the key is checked; its value may be blank or a JSON null.
            if (!category.has("name")) return "invalid_edge_contract";
            JSONArray items = category.optJSONArray("items");
            if (items == null) return "invalid_edge_contract";
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.optJSONObject(itemIndex);
                if (item == null) return "invalid_edge_contract";
                if (clean(item.optString("name", "")).isEmpty()) return "invalid_edge_contract";
                int page = item.optInt("page_number", 0);
                // Each item must point to a page within the declared count; for example, page 4
                // fails when page_count is 3.
                if (page < 1 || page > pageCount) return "invalid_edge_contract";
                int confidence = item.optInt("confidence", -1);
                if (confidence < 0 || confidence > 100) return "invalid_edge_contract";
                // isNull is true both for a missing key and for a JSON null, so a price may be
                // absent, null or any number, but not a string such as "8,50".
                if (!item.isNull("price") && !(item.opt("price") instanceof Number)) return "invalid_edge_contract";
            }
        }
        return "";
    }

    /**
     * Collapses each run of whitespace to one space and trims; null becomes "".
     */
    private static String clean(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }
}
