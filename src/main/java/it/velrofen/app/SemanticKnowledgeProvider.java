/*
 * Defines the lookup contract for matching a drafted product name, optionally within a category,
 * to catalog knowledge. Results carry a confidence and plausibility data: quantity hints, price
 * and alcohol ranges. NONE forwards to the combined cache provider. DISABLED never matches. The
 * nested value types normalise their inputs at construction.
 */
package it.velrofen.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface SemanticKnowledgeProvider {
    boolean isAvailable();
    ProductMatch findBestProduct(String draftedName, String selectedCategory);

    /**
     * Despite its name, NONE forwards every call to SemanticKnowledgeCache's combined provider, so
     * it reflects whatever snapshot is loaded.
     */
    SemanticKnowledgeProvider NONE = new SemanticKnowledgeProvider() {
        @Override
        public boolean isAvailable() {
            return SemanticKnowledgeCache.provider().isAvailable();
        }
        @Override
        public ProductMatch findBestProduct(String draftedName, String category) {
            return SemanticKnowledgeCache.provider().findBestProduct(draftedName, category);
        }
    };

    SemanticKnowledgeProvider DISABLED = new SemanticKnowledgeProvider() {
        @Override public boolean isAvailable() { return false; }
        @Override public ProductMatch findBestProduct(String draftedName, String category) { return null; }
    };

    class NumericRange {
        public final Double minimum;
        public final Double maximum;

        public NumericRange(Double minimum, Double maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public boolean contains(double value) {
            // A null bound is open, so a range with only a minimum of 5 contains every value from
            // 5 upward.
            return (minimum == null || value >= minimum)
                    && (maximum == null || value <= maximum);
        }

        /**
         * Below the minimum, a value is far outside only under 45% of it: with minimum 10, 4 is
         * far and 5 is not. The maximum is then not consulted. Above the maximum it must exceed
         * 2.5 times it: with maximum 10, 30 is far and 20 is not.
         */
        public boolean isFarOutside(double value) {
            if (minimum != null && value < minimum) {
                return value < minimum * 0.45d;
            }
            return maximum != null && value > maximum && value > maximum * 2.5d;
        }
    }

    final class PriceRange extends NumericRange {
        public PriceRange(Double minimum, Double maximum) {
            super(minimum, maximum);
        }
    }

    final class QuantityHint {
        public final double value;
        public final String unit;

        public QuantityHint(double value, String unit) {
            this.value = value;
            // Units are trimmed and uppercased with the default locale, so " ml" becomes "ML".
            this.unit = unit == null ? "" : unit.trim().toUpperCase();
        }

        public boolean matches(double candidate) {
            // Tolerance is 2% of the hint, but never below 0.005. A 0.75 hint accepts 0.735 to
            // 0.765, while a 0.1 hint accepts 0.095 to 0.105.
            double tolerance = Math.max(0.005d, Math.abs(value) * 0.02d);
            return Math.abs(value - candidate) <= tolerance;
        }
    }

    final class ProductMatch {
        public final String catalogItemId;
        public final String canonicalName;
        public final String category;
        public final int confidence;
        public final List<QuantityHint> plausibleQuantities;
        public final PriceRange historicalPriceRange;
        public final NumericRange plausibleAbvRange;

        public ProductMatch(String catalogItemId, String canonicalName, String category,
                            int confidence, List<QuantityHint> plausibleQuantities,
                            PriceRange historicalPriceRange) {
            this(catalogItemId, canonicalName, category, confidence,
                    plausibleQuantities, historicalPriceRange, null);
        }

        public ProductMatch(String catalogItemId, String canonicalName, String category,
                            int confidence, List<QuantityHint> plausibleQuantities,
                            PriceRange historicalPriceRange,
                            NumericRange plausibleAbvRange) {
            this.catalogItemId = catalogItemId == null ? "" : catalogItemId;
            this.canonicalName = canonicalName == null ? "" : canonicalName;
            this.category = category == null ? "" : category;
            // Null strings become empty, confidence is clamped to 0–100, and the quantity list is
            // copied into an unmodifiable list. The six-argument constructor leaves the alcohol
            // range null.
            this.confidence = Math.max(0, Math.min(100, confidence));
            this.plausibleQuantities = Collections.unmodifiableList(new ArrayList<>(
                    plausibleQuantities == null ? Collections.emptyList() : plausibleQuantities));
            this.historicalPriceRange = historicalPriceRange;
            this.plausibleAbvRange = plausibleAbvRange;
        }
    }
}
