/*
 * Validates an outgoing submission JSON and interprets the server's reply. validateRequest returns
 * an empty string on success or the first failing error code, checked in a fixed order: ids,
 * business fields, coordinates, then each item. interpretResponse maps the HTTP status and body to
 * a Response. On success it requires the echoed submission id to match the one sent and an
 * observation count within bounds. Text is normalised by clean (whitespace runs collapsed,
 * trimmed) before any emptiness or length test.
 */
package it.velrofen.app;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Scanner827SubmitContract {
    private static final int MAX_ITEMS = 500;
    private static final double MAX_PRICE = 999999.99d;

    private Scanner827SubmitContract() { }

    static String validateRequest(JSONObject request) {
        if (request == null) return "invalid_submission_contract";
        if (!isUuid(request.optString("scan_session_id", "")))
            return "invalid_scan_session_id";
        if (!isUuid(request.optString("submission_id", "")))
            return "invalid_submission_id";
        String businessId = request.optString("business_id", "");
        // business_id is optional. It may be absent or blank, but a non-blank value must be a
        // well-formed UUID.
        if (request.has("business_id") && !clean(businessId).isEmpty()
                && !isUuid(businessId)) return "invalid_business_id";

        String name = clean(request.optString("business_name", ""));
        String city = clean(request.optString("business_city", ""));
        String address = clean(request.optString("business_address", ""));
        if (name.isEmpty() || city.isEmpty()) return "business_name_and_city_required";
        // Limits apply after clean. For example, a name padded with surrounding spaces is measured
        // without them.
        if (name.length() > 160 || city.length() > 120 || address.length() > 220)
            return "invalid_business_fields";

        boolean hasLatitude = request.has("latitude");
        boolean hasLongitude = request.has("longitude");
        // Latitude and longitude must appear together. Below, they must also be null together and,
        // when set, both be JSON numbers; a quoted numeric string fails the instanceof test.
        if (hasLatitude != hasLongitude) return "invalid_coordinates";
        if (hasLatitude) {
            boolean latitudeNull = request.isNull("latitude");
            boolean longitudeNull = request.isNull("longitude");
            if (latitudeNull != longitudeNull) return "invalid_coordinates";
            if (!latitudeNull) {
                Object latitude = request.opt("latitude");
                Object longitude = request.opt("longitude");
                if (!(latitude instanceof Number) || !(longitude instanceof Number))
                    return "invalid_coordinates";
                double lat = ((Number) latitude).doubleValue();
                double lng = ((Number) longitude).doubleValue();
                if (!Double.isFinite(lat) || !Double.isFinite(lng)
                        || Math.abs(lat) > 90.0d || Math.abs(lng) > 180.0d)
                    return "invalid_coordinates";
            }
        }

        JSONArray items = request.optJSONArray("items");
        // An items array with between one and MAX_ITEMS entries is required, so an empty list and
        // a 501-item list are both rejected.
        if (items == null || items.length() < 1 || items.length() > MAX_ITEMS)
            return "invalid_items";
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) return "invalid_item";
            String category = clean(item.optString("category", ""));
            String itemName = clean(item.optString("name", ""));
            String variant = clean(item.optString("variant", ""));
            String description = clean(item.optString("description", ""));
            if (itemName.isEmpty() || category.length() > 120 || itemName.length() > 180
                    || variant.length() > 120 || description.length() > 500)
                return "invalid_item";
            // The price is first normalised by the draft validator. The result must be non-empty
            // and parse as a double.
            String price = Scanner827DraftValidator.normalizedPrice(
                    item.optString("price", ""));
            if (price.isEmpty()) return "invalid_item";
            try {
                double value = Double.parseDouble(price);
                // The negated comparison also rejects NaN, because NaN > 0 is false. Accepted
                // prices lie in (0, 999999.99].
                if (!(value > 0.0d) || value > MAX_PRICE) return "invalid_item";
            } catch (Exception validationFailure) {
                return "invalid_item";
            }
            // A missing page or confidence defaults to -1, so both fields are effectively
            // mandatory.
            int page = item.optInt("page", -1);
            int confidence = item.optInt("confidence", -1);
            if (page < 0 || page > 6 || confidence < 0 || confidence > 100)
                return "invalid_item";
            if (!validProvenance(item.optJSONObject("provenance")))
                return "invalid_provenance";
        }
        return "";
    }

    static Response interpretResponse(int status, JSONObject body,
            String expectedSubmissionId, int maxObservations) {
        JSONObject data = body == null ? new JSONObject() : body;
        if (status == 401) return error("authentication_required");
        if (status == 403) return error("price_hunter_required");
        if (status < 200 || status >= 300) {
            // For non-2xx statuses the body's "error" is preferred, then "message", then
            // "submission_failed". An "error" that is present but blank still falls back to
            // "submission_failed" below.
            String code = clean(data.optString("error",
                    data.optString("message", "submission_failed")));
            return error(code.isEmpty() ? "submission_failed" : code);
        }

        String expected = clean(expectedSubmissionId);
        String received = clean(data.optString("submission_id", ""));
        // The expected id must itself be a UUID. The echoed id must match it ignoring case, so a
        // reply for a different submission is treated as invalid.
        if (!isUuid(expected) || !expected.equalsIgnoreCase(received))
            return error("invalid_submission_response");
        if (!data.has("observation_count") || !data.has("idempotent")
                || !data.has("status"))
            return error("invalid_submission_response");

        int count = data.optInt("observation_count", -1);
        boolean idempotent = data.optBoolean("idempotent", false);
        String submissionStatus = clean(data.optString("status", ""));
        // maxObservations of zero or less makes every success reply invalid. With a maximum of 3,
        // a count of 4 is rejected and counts 1 to 3 pass.
        int expectedMaximum = Math.max(0, maxObservations);
        if (count < 1 || expectedMaximum < 1 || count > expectedMaximum
                || submissionStatus.isEmpty())
            return error("invalid_submission_response");
        // The stored id is the server's echoed value after clean, not the caller's expected
        // string.
        return new Response(true, "", received, count, idempotent, submissionStatus);
    }

    private static boolean validProvenance(JSONObject provenance) {
        if (provenance == null) return false;
        // Provenance must declare the exact schema literal. Each listed field must then name a
        // known source; an absent field reads as "" and fails.
        if (!"scanner827-v1".equals(clean(
                provenance.optString("schema", "")))) return false;
        String[] fields = {"category", "name", "variant", "price", "description",
                "page", "confidence", "business_name", "business_locality",
                "business_address"};
        for (String field : fields) {
            if (!validSource(provenance.optString(field, ""))) return false;
        }
        return true;
    }

    private static boolean validSource(String value) {
        // Comparison is case-insensitive after trimming, so " AI " is accepted as "ai".
        String source = clean(value).toLowerCase(Locale.ROOT);
        return "ai".equals(source) || "user".equals(source)
                || "gps".equals(source) || "unknown".equals(source);
    }

    private static boolean isUuid(String value) {
        try {
            UUID.fromString(clean(value));
            // The regular expression also requires the canonical 8-4-4-4-12 hex layout, a version
            // digit from 1 to 5 and a variant digit of 8, 9, a or b.
            return clean(value).matches(
                    "(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-"
                            + "[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
        } catch (Exception validationFailure) {
            return false;
        }
    }

    private static Response error(String code) {
        return new Response(false, code, "", 0, false, "");
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    static final class Response {
        final boolean success;
        final String errorCode;
        final String submissionId;
        final int observationCount;
        final boolean idempotent;
        final String status;

        /**
         * Strings are cleaned and the count clamped to zero or more, so callers never see null
         * text or a negative count.
         */
        Response(boolean success, String errorCode, String submissionId,
                 int observationCount, boolean idempotent, String status) {
            this.success = success;
            this.errorCode = clean(errorCode);
            this.submissionId = clean(submissionId);
            this.observationCount = Math.max(0, observationCount);
            this.idempotent = idempotent;
            this.status = clean(status);
        }
    }
}
