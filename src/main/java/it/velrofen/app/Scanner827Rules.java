/*
 * Shared rules for the menu scanner. They cover a SHA-256 fingerprint over the page images with
 * detection of the first repeated page, an attempt set keyed by that fingerprint, and
 * normalization of outcome, page status and provenance labels. They also build per-item keys and
 * fingerprints for reviewed rows. Price comparisons go through
 * Scanner827DraftValidator.normalizedPrice, so "8", "8,0" and "8.00 €" all count as the same
 * price. Text comparisons go through normalizeAiText, which collapses whitespace and treats "null"
 * and "undefined" as blank.
 */
package it.velrofen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Scanner827Rules {
    private Scanner827Rules() {
    }

    /**
     * Size and hash of one page image. Negative sizes clamp to zero, and the hash is trimmed and
     * lowercased so equal hex hashes match regardless of letter case.
     */
    static final class PageDescriptor {
        final int page;
        final int width;
        final int height;
        final long byteCount;
        final String contentSha256;

        PageDescriptor(int page, int width, int height, long byteCount, String contentSha256) {
            this.page = page;
            this.width = Math.max(0, width);
            this.height = Math.max(0, height);
            this.byteCount = Math.max(0L, byteCount);
            this.contentSha256 = clean(contentSha256).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * duplicatePageA and duplicatePageB hold the page numbers of the first repeated image, or -1
     * when there is none.
     */
    static final class BlockFingerprint {
        final String fingerprint;
        final int duplicatePageA;
        final int duplicatePageB;

        BlockFingerprint(String fingerprint, int duplicatePageA, int duplicatePageB) {
            this.fingerprint = fingerprint == null ? "" : fingerprint;
            this.duplicatePageA = duplicatePageA;
            this.duplicatePageB = duplicatePageB;
        }
    }

    /**
     * Builds a text with a version header, the page count and one line per page in the form
     * page|WxH|bytes|hash, then hashes that text. Page order, sizes and numbering therefore all
     * change the fingerprint. Any null page, blank hash or zero byte count makes the whole
     * fingerprint blank.
     */
    static BlockFingerprint documentFingerprint(List<PageDescriptor> pages) {
        if (pages == null || pages.isEmpty()) return new BlockFingerprint("", -1, -1);
        StringBuilder builder = new StringBuilder("scanner827-content-v1\n");
        builder.append("pages=").append(pages.size()).append('\n');
        Map<String, Integer> seen = new HashMap<>();
        int duplicateA = -1;
        int duplicateB = -1;
        for (PageDescriptor page : pages) {
            if (page == null || page.contentSha256.isEmpty() || page.byteCount <= 0L) {
                return new BlockFingerprint("", -1, -1);
            }
            builder.append(page.page).append('|')
                    .append(page.width).append('x').append(page.height).append('|')
                    .append(page.byteCount).append('|')
                    .append(page.contentSha256).append('\n');
            Integer previous = seen.get(page.contentSha256);
            // Only the first repeat is recorded. With hashes h1, h2, h1, h2 on pages 1 to 4, the
            // result is (1, 3), and the later repeat of h2 is ignored.
            if (previous != null && duplicateA < 0) {
                duplicateA = previous;
                duplicateB = page.page;
            } else if (previous == null) {
                seen.put(page.contentSha256, page.page);
            }
        }
        // If hashing fails, sha256 returns "", so the fingerprint is blank while any duplicate
        // pair is still reported.
        return new BlockFingerprint(sha256(builder.toString()), duplicateA, duplicateB);
    }

    /** Returns false when the fingerprint is blank or was already marked in the set. */
    static boolean markAttempt(Set<String> attemptedFingerprints, String fingerprint) {
        // The call changes the set: the same fingerprint gives true the first time and false after
        // that. The raw value is stored, not the trimmed one.
        if (attemptedFingerprints == null || clean(fingerprint).isEmpty()) return false;
        return attemptedFingerprints.add(fingerprint);
    }

    /**
     * A not_menu type wins over any outcome. Otherwise, unknown outcomes fall back to OK, and so
     * does NOT_MENU paired with a menu type.
     */
    static String normalizeOutcome(String documentType, String analysisOutcome) {
        if ("not_menu".equals(clean(documentType).toLowerCase(Locale.ROOT))) return "NOT_MENU";
        String value = clean(analysisOutcome).toUpperCase(Locale.ROOT);
        if ("OK".equals(value) || "PARTIAL_READ".equals(value) || "LOW_QUALITY".equals(value)) return value;
        return "OK";
    }

    /**
     * Anything outside the four known statuses, including blank, becomes UNKNOWN.
     */
    static String normalizePageStatus(String status) {
        String value = clean(status).toUpperCase(Locale.ROOT);
        if ("OK".equals(value)
                || "PARTIAL_READ".equals(value)
                || "LOW_QUALITY".equals(value)
                || "NOT_RELEVANT".equals(value)) {
            return value;
        }
        return "UNKNOWN";
    }

    static String pageAction(String status) {
        // OK is the only normalized status that reaches default, so it alone needs no action.
        switch (normalizePageStatus(status)) {
            case "NOT_RELEVANT":
                return "REPLACE_OR_REMOVE";
            case "PARTIAL_READ":
            case "LOW_QUALITY":
            case "UNKNOWN":
                return "REPLACE";
            default:
                return "NONE";
        }
    }

    static String normalizeProvenanceSource(String source) {
        String value = clean(source).toLowerCase(Locale.ROOT);
        // Two source labels map to ai; any unlisted label, including blank, gives unknown.
        if ("gemini".equals(value) || "ai".equals(value)) return "ai";
        if ("user".equals(value)) return "user";
        if ("gps".equals(value)) return "gps";
        return "unknown";
    }

    /**
     * Collapses whitespace and maps blank values and the literal null/undefined
     * strings to an empty string.
     */
    static String normalizeAiText(String value) {
        // clean here only trims, so whitespace is collapsed in this step.
        String cleaned = clean(value).replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return "";
        String key = cleaned.toLowerCase(Locale.ROOT);
        // The check ignores letter case, so "NULL" is dropped, while other text keeps its own
        // case.
        if ("null".equals(key) || "undefined".equals(key)) return "";
        return cleaned;
    }

    /**
     * Key of a reviewed item built from page, name and variant only; empty when
     * the name is blank.
     */
    static String reviewItemKey(String name, String variant, int page) {
        String normalizedName = normalizeAiText(name).toLowerCase(Locale.ROOT);
        String normalizedVariant = normalizeAiText(variant).toLowerCase(Locale.ROOT);
        if (normalizedName.isEmpty()) return "";
        // Name and variant are lowercased and a negative page becomes 0; for example, ("Pizza
        // Margherita", null, 2) gives "2|pizza margherita|".
        return Math.max(0, page) + "|" + normalizedName + "|" + normalizedVariant;
    }

    /**
     * Extends reviewItemKey with the category, canonical price and description, so a change to any
     * of these also changes the fingerprint; a blank name gives "". An unparseable price and a
     * missing price both leave the price field empty, so they give the same fingerprint.
     */
    static String reviewItemFingerprint(String category, String name, String variant,
                                        String price, String description, int page) {
        String itemKey = reviewItemKey(name, variant, page);
        if (itemKey.isEmpty()) return "";
        String normalizedCategory = normalizeAiText(category).toLowerCase(Locale.ROOT);
        String normalizedPrice = Scanner827DraftValidator.normalizedPrice(price);
        String normalizedDescription = normalizeAiText(description).toLowerCase(Locale.ROOT);
        return itemKey + "|" + normalizedCategory
                + '|' + normalizedPrice
                + '|' + normalizedDescription;
    }

    /**
     * Reports a conflict only when both sides are valid prices that differ. "8" against "8,00" is
     * not a conflict, and a blank or unreadable side never conflicts.
     */
    static boolean pricesConflict(String reviewedPrice, String aiPrice) {
        String reviewed = Scanner827DraftValidator.normalizedPrice(reviewedPrice);
        String ai = Scanner827DraftValidator.normalizedPrice(aiPrice);
        return !reviewed.isEmpty() && !ai.isEmpty() && !reviewed.equals(ai);
    }

    /**
     * Blank on both sides gives unknown. Otherwise, text that is equal after normalization is
     * attributed to ai and anything else to user. The comparison keeps letter case, so an edit
     * that only changes case counts as user.
     */
    static String textProvenance(String reviewedText, String aiText) {
        String reviewed = normalizeText(reviewedText);
        String ai = normalizeText(aiText);
        if (reviewed.isEmpty() && ai.isEmpty()) return "unknown";
        return reviewed.equals(ai) ? "ai" : "user";
    }

    /**
     * Two equal valid prices give ai. When neither parses, the normalized raw texts are compared
     * instead: both blank gives unknown, and equal text gives ai. Every other case gives user,
     * including one side valid and the other not.
     */
    static String priceProvenance(String reviewedPrice, String aiPrice) {
        String reviewed = Scanner827DraftValidator.normalizedPrice(reviewedPrice);
        String ai = Scanner827DraftValidator.normalizedPrice(aiPrice);
        if (!ai.isEmpty() && ai.equals(reviewed)) return "ai";
        if (ai.isEmpty() && reviewed.isEmpty()) {
            String reviewedRaw = normalizeText(reviewedPrice);
            String aiRaw = normalizeText(aiPrice);
            if (reviewedRaw.isEmpty() && aiRaw.isEmpty()) return "unknown";
            if (reviewedRaw.equals(aiRaw)) return "ai";
        }
        return "user";
    }

    private static String normalizeText(String value) {
        return normalizeAiText(value);
    }

    private static String clean(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Returns lowercase hex of the hash of the UTF-8 bytes, 64 characters long; any failure gives
     * "".
     */
    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte item : hash) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
