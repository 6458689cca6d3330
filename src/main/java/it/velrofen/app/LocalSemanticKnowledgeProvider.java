/*
 * Resolves free text, such as OCR output or a typed name, to one product in an in-memory catalog
 * that chained addProduct calls fill. Each Entry normalizes its names once, when it is added.
 * findBestProduct normalizes the query the same way and scores it against every alias with a
 * Levenshtein percentage. Two OCR heuristics, a repeated-word check and a short-tail truncation
 * check, can raise that score. isSafeMatchShape decides which alias scores count, and the best and
 * runner-up entry scores decide whether any match is returned; a provider built by unavailable()
 * never matches.
 */
package it.velrofen.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Deterministic product resolver over a local catalog. */
public final class LocalSemanticKnowledgeProvider implements SemanticKnowledgeProvider {
    /**
     * Scores use the 0 to 100 scale of similarity; the two confidences are floors applied when a
     * heuristic fires, so a boosted alias scores at least 96 or 90.
     */
    private static final int OCR_DUPLICATE_SIMILARITY = 72;
    private static final int EMBEDDED_ALIAS_CONFIDENCE = 96;
    /**
     * Lead in points that a truncation-based winner needs over the second-best entry; a 90 against
     * an 80 leads by 10 and yields no match.
     */
    private static final int OCR_TRUNCATION_MIN_MARGIN = 12;
    private static final int OCR_TRUNCATION_CONFIDENCE = 90;
    private static final int MINIMUM_FUZZY_CONFIDENCE = 65;

    /**
     * Insertion order matters: on equal scores the earlier entry stays best, because only a
     * strictly higher score replaces it.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final boolean available;

    private LocalSemanticKnowledgeProvider(boolean available) {
        this.available = available;
    }

    public LocalSemanticKnowledgeProvider() {
        this(true);
    }

    public static LocalSemanticKnowledgeProvider unavailable() {
        return new LocalSemanticKnowledgeProvider(false);
    }

    public LocalSemanticKnowledgeProvider addProduct(String catalogItemId, String canonicalName, String category,
                                                     List<String> aliases, List<QuantityHint> quantities,
                                                     PriceRange priceRange) {
        return addProduct(catalogItemId, canonicalName, category, aliases, quantities, priceRange, null);
    }

    public LocalSemanticKnowledgeProvider addProduct(String catalogItemId, String canonicalName, String category,
                                                     List<String> aliases, List<QuantityHint> quantities,
                                                     PriceRange priceRange, NumericRange abvRange) {
        entries.add(new Entry(catalogItemId, canonicalName, category, aliases, quantities, priceRange, abvRange));
        return this;
    }

    public LocalSemanticKnowledgeProvider addProduct(String catalogItemId, String canonicalName, String category,
                                                     String... aliases) {
        // Name-only form: a null varargs array becomes no aliases, quantities are empty, and the
        // price and ABV ranges are null.
        return addProduct(catalogItemId, canonicalName, category,
                aliases == null ? Collections.emptyList() : Arrays.asList(aliases), Collections.emptyList(), null,
                null);
    }

    @Override public boolean isAvailable() { return available; }

    int size() { return entries.size(); }

    @Override public ProductMatch findBestProduct(String rawText, String fallbackName) {
        if (!available || entries.isEmpty()) return null;
        // The fallback name is used whenever it has non-blank text, raw text only otherwise, and
        // both pass through the same normalize as the stored aliases.
        String query = normalize(fallbackName != null && !fallbackName.trim().isEmpty()
                ? fallbackName : rawText);
        // Queries shorter than three characters after normalization, including null or blank
        // input, return no match.
        if (query.length() < 3) return null;
        Entry best = null;
        int bestScore = 0;
        int secondScore = 0;
        boolean bestUsedTruncation = false;
        for (Entry entry : entries) {
            int score = 0;
            boolean usedTruncation = false;
            // An entry's score is the highest score among its aliases that pass isSafeMatchShape;
            // a higher raw score on an alias that fails the shape check adds nothing.
            for (String alias : entry.normalizedAliases) {
                int aliasScore = similarity(query, alias);
                boolean ocrDuplicate = hasOcrDuplicateEvidence(query, alias);
                boolean truncated = hasSafeOcrTruncation(query, alias);
                // Heuristics only raise a score: PROSCIUT against PROSCIUTTO has similarity 80,
                // but counts as a truncation and becomes 90.
                if (ocrDuplicate) aliasScore = Math.max(aliasScore, EMBEDDED_ALIAS_CONFIDENCE);
                if (truncated) aliasScore = Math.max(aliasScore, OCR_TRUNCATION_CONFIDENCE);
                if (isSafeMatchShape(query, alias, aliasScore, ocrDuplicate, truncated) && aliasScore > score) {
                    score = aliasScore;
                    usedTruncation = truncated;
                }
            }
            // A beaten best drops to runner-up, and an entry that ties or loses can still raise
            // the runner-up score that the truncation margin uses.
            if (score > bestScore) {
                secondScore = bestScore;
                bestScore = score;
                best = entry;
                bestUsedTruncation = usedTruncation;
            } else if (score > secondScore) {
                secondScore = score;
            }
        }
        // A match won through truncation must clearly beat the runner-up.
        if (best == null || bestScore < MINIMUM_FUZZY_CONFIDENCE) return null;
        if (bestUsedTruncation && bestScore - secondScore < OCR_TRUNCATION_MIN_MARGIN) return null;
        return new ProductMatch(best.catalogItemId, best.canonicalName, best.category,
                bestScore, best.quantities, best.priceRange, best.abvRange);
    }

    // Plain fuzzy matches must reach the minimum confidence and keep the same token count.
    private static boolean isSafeMatchShape(String query, String alias, int score,
                                            boolean embeddedAlias, boolean truncated) {
        // An exact hit or either heuristic is accepted outright, so a duplicate-word match passes
        // even though the query has more words than the alias.
        if (query.equals(alias)) return true;
        if (embeddedAlias || truncated) return true;
        if (score < MINIMUM_FUZZY_CONFIDENCE) return false;
        return tokenCount(query) == tokenCount(alias);
    }

    private static int tokenCount(String value) {
        // Normalized text has single spaces, so splitting on one space counts words; null or blank
        // gives 0.
        return value == null || value.trim().isEmpty() ? 0 : value.trim().split(" ").length;
    }

    private static boolean hasSafeOcrTruncation(String left, String right) {
        if (left == null || right == null || left.equals(right)) return false;
        // Only a short tail cut off the same number of words counts as truncation.
        if (tokenCount(left) != tokenCount(right)) return false;
        String shorter = left.length() < right.length() ? left : right;
        String longer = left.length() < right.length() ? right : left;
        int tailDifference = longer.length() - shorter.length();
        // The shorter side must be a prefix of at least five characters, missing one to three
        // trailing characters, in either direction: MOZZARELL against MOZZARELLA qualifies, MOZZA
        // against MOZZARELLA does not.
        return shorter.length() >= 5 && tailDifference >= 1 && tailDifference <= 3
                && longer.startsWith(shorter);
    }

    /**
     * Only a single-word alias of five or more characters can show this evidence.
     */
    private static boolean hasOcrDuplicateEvidence(String left, String right) {
        if (left == null || right == null || left.equals(right)
                || right.indexOf(' ') >= 0 || right.length() < 5) {
            return false;
        }
        boolean exact = false;
        boolean fuzzy = false;
        // Needs two different query words, one equal to the alias and another of five or more
        // characters scoring at least 72 against it: in BIRRA BIRRE against BIRRA, BIRRE scores
        // 80.
        for (String token : left.split(" ")) {
            if (token.equals(right)) exact = true;
            else if (token.length() >= 5
                    && similarity(token, right) >= OCR_DUPLICATE_SIMILARITY) {
                fuzzy = true;
            }
        }
        return exact && fuzzy;
    }

    private static int similarity(String left, String right) {
        if (left.equals(right)) return 100;
        int longest = Math.max(left.length(), right.length());
        if (longest == 0) return 100;
        // Edit distance as a rounded share of the longer length: BIRA against BIRRA is one edit
        // over five characters, giving 80.
        return Math.max(0, Math.round((longest - levenshtein(left, right)) * 100f / longest));
    }

    private static int levenshtein(String left, String right) {
        // Keeps two rows of the edit-distance table and swaps them after each row, so the final
        // row ends up in previous; an empty left returns the length of right.
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int column = 0; column <= right.length(); column++) previous[column] = column;
        for (int row = 1; row <= left.length(); row++) {
            current[0] = row;
            for (int column = 1; column <= right.length(); column++) {
                int cost = left.charAt(row - 1) == right.charAt(column - 1) ? 0 : 1;
                current[column] = Math.min(Math.min(previous[column] + 1, current[column - 1] + 1),
                        previous[column - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[right.length()];
    }

    static String normalize(String value) {
        if (value == null) return "";
        // Decomposes accents and drops the marks, uppercases with Italian rules, and turns each
        // run of non-letter, non-digit characters into one space, so Caffè d'orzo becomes CAFFE D
        // ORZO.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ITALY)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .replaceAll("\\s+", " ").trim();
    }

    private static final class Entry {
        final String catalogItemId;
        final String canonicalName;
        final String category;
        final List<String> normalizedAliases;
        final List<QuantityHint> quantities;
        final PriceRange priceRange;
        final NumericRange abvRange;

        Entry(String catalogItemId, String canonicalName, String category, List<String> aliases,
              List<QuantityHint> quantities, PriceRange priceRange, NumericRange abvRange) {
            this.catalogItemId = catalogItemId == null ? "" : catalogItemId;
            this.canonicalName = canonicalName == null ? "" : canonicalName.trim();
            this.category = category == null ? "" : category.trim();
            normalizedAliases = new ArrayList<>();
            // The canonical name is always the first alias, even when it normalizes to empty;
            // supplied aliases that are empty or already present are skipped.
            normalizedAliases.add(LocalSemanticKnowledgeProvider.normalize(this.canonicalName));
            if (aliases != null) {
                for (String alias : aliases) {
                    String normalized = LocalSemanticKnowledgeProvider.normalize(alias);
                    if (!normalized.isEmpty() && !normalizedAliases.contains(normalized)) {
                        normalizedAliases.add(normalized);
                    }
                }
            }
            // Quantities are copied into a new list, while the price and ABV ranges are kept as
            // given and may be null.
            this.quantities = quantities == null ? Collections.emptyList() : new ArrayList<>(quantities);
            this.priceRange = priceRange;
            this.abvRange = abvRange;
        }
    }
}
