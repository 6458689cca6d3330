/*
 * Shapes business search results for a suggestion list. uniqueBusinesses trims a JSON response to
 * distinct entries. businessLabel and localityLabel build " · "-joined display strings from
 * selected fields. hasCoordinates checks whether an entry has usable latitude and longitude. Label
 * parts are compared through normalize, which strips accents, case and punctuation, so a value
 * already contained in earlier parts is not repeated.
 */
package it.velrofen.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Suggestion841 {
    static final int MIN_CHARS = 2;
    static final int RESULT_LIMIT = 6;
    static final int DEBOUNCE_MS = 250;
    private Suggestion841() { }

    static ArrayList<JSONObject> uniqueBusinesses(JSONArray response) {
        ArrayList<JSONObject> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (response == null) return result;
        // Stops once RESULT_LIMIT entries are kept. Order follows the response, and the first
        // entry with a given id wins.
        for (int index = 0; index < response.length() && result.size() < RESULT_LIMIT; index++) {
            JSONObject item = response.optJSONObject(index);
            String id = clean(item == null ? "" : item.optString("id", ""));
            // Entries that are not objects or have a blank id are dropped. seen.add returning
            // false marks a repeated id.
            if (item == null || id.isEmpty() || !seen.add(id)) continue;
            result.add(item);
        }
        return result;
    }

    static String businessLabel(JSONObject business) {
        ArrayList<String> parts = new ArrayList<>();
        appendDistinct(parts, value(business, "name"));
        appendDistinct(parts, value(business, "address"));
        appendDistinct(parts, value(business, "city"));
        appendDistinct(parts, value(business, "province"));
        return String.join(" · ", parts);
    }

    static String localityLabel(JSONObject business) {
        ArrayList<String> parts = new ArrayList<>();
        appendDistinct(parts, value(business, "city"));
        appendDistinct(parts, value(business, "province"));
        appendDistinct(parts, value(business, "region"));
        return String.join(" · ", parts);
    }

    static boolean hasCoordinates(JSONObject business) {
        // JSONObject.isNull is also true when the key is absent, so missing and explicit-null
        // coordinates both return false.
        if (business == null || business.isNull("latitude") || business.isNull("longitude")) {
            return false;
        }
        double latitude = business.optDouble("latitude", Double.NaN);
        double longitude = business.optDouble("longitude", Double.NaN);
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0d && Math.abs(longitude) <= 180.0d;
    }

    private static String value(JSONObject business, String field) {
        // Absent, null and whitespace-only fields all read as "", which appendDistinct then
        // ignores.
        return business == null || business.isNull(field) ? "" : clean(business.optString(field, ""));
    }

    private static void appendDistinct(ArrayList<String> parts, String value) {
        if (value.isEmpty()) return;
        String currentKey = normalize(String.join(" ", parts));
        String valueKey = normalize(value);
        // Matching is on whole normalised words. With name "Bar Roma", a city "Roma" becomes
        // "roma", which is already inside " bar roma ", so it is skipped. A city "Romano" would
        // still be added.
        if (!valueKey.isEmpty() && !(" " + currentKey + " ").contains(" " + valueKey + " ")) {
            parts.add(value);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    private static String normalize(String value) {
        // Decomposing with NFD and then removing combining marks turns "Città" into "citta". Every
        // run of other non-alphanumeric characters becomes a single space.
        return Normalizer.normalize(clean(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }
}
