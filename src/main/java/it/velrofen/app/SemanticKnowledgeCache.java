/*
 * Holds a process-wide, optionally persisted product-knowledge snapshot and exposes it merged with
 * the built-in default knowledge. load restores the snapshot from SharedPreferences and update
 * replaces it with a new payload. Both go through parse and swap the volatile cached provider and
 * its item count. provider() returns a single combined provider. That provider reads cached on
 * every call, so later loads and updates take effect without obtaining a new provider.
 */
package it.velrofen.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SemanticKnowledgeCache {
    private static final String PREFS = "velrofen_semantic_knowledge";
    private static final String KEY_SNAPSHOT = "snapshot_v1";
    private static final int MAX_ITEMS = 6000;
    private static final int MAX_ALIASES_PER_ITEM = 32;
    private static volatile LocalSemanticKnowledgeProvider cached =
            LocalSemanticKnowledgeProvider.unavailable();
    private static volatile int synchronizedItemCount = 0;

    private SemanticKnowledgeCache() { }

    public static void load(Context context) {
        if (context == null) return;
        String payload = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SNAPSHOT, null);
        // A missing or blank stored snapshot resets state to unavailable, so a cleared preference
        // also clears what was cached in memory.
        if (payload == null || payload.trim().isEmpty()) {
            cached = LocalSemanticKnowledgeProvider.unavailable();
            synchronizedItemCount = 0;
            return;
        }
        LocalSemanticKnowledgeProvider parsed = parse(payload);
        if (parsed == null) {
            cached = LocalSemanticKnowledgeProvider.unavailable();
            synchronizedItemCount = 0;
        } else {
            cached = parsed;
            synchronizedItemCount = parsed.size();
        }
    }

    /**
     * Parsing happens before anything changes. A payload that fails to parse returns false and
     * leaves the current snapshot both in memory and on disk.
     */
    public static boolean update(Context context, String payload) {
        if (context == null || payload == null || payload.trim().isEmpty()) return false;
        LocalSemanticKnowledgeProvider parsed = parse(payload);
        if (parsed == null) return false;
        cached = parsed;
        synchronizedItemCount = parsed.size();
        // apply() writes asynchronously, while the in-memory cache is already updated at this
        // point.
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SNAPSHOT, payload)
                .apply();
        return true;
    }

    public static SemanticKnowledgeProvider provider() {
        return COMBINED;
    }

    public static boolean hasSynchronizedSnapshot() {
        // True only when the last successful load or update produced a provider whose size is
        // above zero.
        return synchronizedItemCount > 0;
    }

    public static int synchronizedItemCount() {
        return synchronizedItemCount;
    }

    private static final SemanticKnowledgeProvider COMBINED =
            new SemanticKnowledgeProvider() {
                @Override
                public boolean isAvailable() {
                    return DefaultSemanticKnowledge.provider().isAvailable()
                            || cached.isAvailable();
                }

                @Override
                public ProductMatch findBestProduct(String draftedName,
                                                    String selectedCategory) {
                    // Both sources are queried every time. When only one yields a match it is
                    // returned as-is; when neither does, the result is null.
                    ProductMatch base = DefaultSemanticKnowledge.provider()
                            .findBestProduct(draftedName, selectedCategory);
                    ProductMatch synchronizedMatch =
                            cached.findBestProduct(draftedName, selectedCategory);
                    if (base == null) return synchronizedMatch;
                    if (synchronizedMatch == null) return base;
                    // Ties go to the synchronized snapshot. Base 70 and synchronized 70 returns
                    // the synchronized match.
                    return synchronizedMatch.confidence >= base.confidence
                            ? synchronizedMatch : base;
                }
            };

    private static LocalSemanticKnowledgeProvider parse(String payload) {
        try {
            JSONObject root = new JSONObject(payload);
            JSONArray items = root.optJSONArray("items");
            // A payload without a non-empty items array is rejected entirely, returning null,
            // rather than producing an empty provider.
            if (items == null || items.length() == 0) return null;
            LocalSemanticKnowledgeProvider result =
                    new LocalSemanticKnowledgeProvider();
            // Entries past MAX_ITEMS are ignored, not rejected. A 7000-entry array keeps its first
            // 6000.
            int count = Math.min(items.length(), MAX_ITEMS);
            for (int i = 0; i < count; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "").trim();
                String name = item.optString("name", "").trim();
                // Non-object entries and names shorter than two characters after trimming are
                // skipped silently.
                if (name.length() < 2) continue;
                String category = item.optString("category", "").trim();

                List<String> aliases = new ArrayList<>();
                JSONArray rawAliases = item.optJSONArray("aliases");
                if (rawAliases != null) {
                    int aliasCount = Math.min(rawAliases.length(), MAX_ALIASES_PER_ITEM);
                    for (int a = 0; a < aliasCount; a++) {
                        String alias = rawAliases.optString(a, "").trim();
                        // Aliases are deduplicated exactly after trimming, so "Gin" and "gin" both
                        // survive. Only the first 32 raw entries are examined.
                        if (alias.length() >= 2 && !aliases.contains(alias)) {
                            aliases.add(alias);
                        }
                    }
                }

                List<SemanticKnowledgeProvider.QuantityHint> quantities =
                        new ArrayList<>();
                JSONArray rawQuantities = item.optJSONArray("quantities");
                if (rawQuantities != null) {
                    int quantityCount = Math.min(rawQuantities.length(), 24);
                    for (int q = 0; q < quantityCount; q++) {
                        JSONObject quantity = rawQuantities.optJSONObject(q);
                        if (quantity == null) continue;
                        double value = quantity.optDouble("value", Double.NaN);
                        String unit = quantity.optString("unit", "").trim();
                        // Quantity hints need a finite positive value and a non-empty unit. At
                        // most 24 raw entries are examined.
                        if (Double.isFinite(value) && value > 0 && !unit.isEmpty()) {
                            quantities.add(
                                    new SemanticKnowledgeProvider.QuantityHint(value, unit));
                        }
                    }
                }

                SemanticKnowledgeProvider.PriceRange price = null;
                Double priceMin = finiteNumber(item, "priceMin");
                Double priceMax = finiteNumber(item, "priceMax");
                // A range is created when at least one bound is usable. The missing side stays
                // null and acts as unbounded.
                if (priceMin != null || priceMax != null) {
                    price = new SemanticKnowledgeProvider.PriceRange(priceMin, priceMax);
                }

                SemanticKnowledgeProvider.NumericRange abv = null;
                Double abvMin = finiteNumber(item, "abvMin");
                Double abvMax = finiteNumber(item, "abvMax");
                if (abvMin != null || abvMax != null) {
                    abv = new SemanticKnowledgeProvider.NumericRange(abvMin, abvMax);
                }
                result.addProduct(id, name, category, aliases, quantities, price, abv);
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Double finiteNumber(JSONObject item, String key) {
        // Absent keys, explicit nulls and values optDouble cannot read as a finite number all
        // yield null.
        if (!item.has(key) || item.isNull(key)) return null;
        double value = item.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? value : null;
    }
}
