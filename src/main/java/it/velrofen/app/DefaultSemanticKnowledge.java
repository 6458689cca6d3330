package it.velrofen.app;

import java.util.Arrays;
import java.util.Collections;

/**
 * Built-in knowledge of common menu products, so that a lookup matches before any catalog has
 * been synchronized.
 */
final class DefaultSemanticKnowledge {
    private static final LocalSemanticKnowledgeProvider PROVIDER = build();

    private DefaultSemanticKnowledge() { }

    static LocalSemanticKnowledgeProvider provider() {
        return PROVIDER;
    }

    private static LocalSemanticKnowledgeProvider build() {
        LocalSemanticKnowledgeProvider provider = new LocalSemanticKnowledgeProvider();
        provider.addProduct("builtin-espresso", "Caffè espresso", "Caffetteria",
                Arrays.asList("Espresso", "Caffè"), Collections.emptyList(),
                new SemanticKnowledgeProvider.PriceRange(0.8d, 2.0d));
        provider.addProduct("builtin-cappuccino", "Cappuccino", "Caffetteria",
                Collections.emptyList(), Collections.emptyList(),
                new SemanticKnowledgeProvider.PriceRange(1.0d, 2.5d));
        provider.addProduct("builtin-margherita", "Pizza Margherita", "Pizze",
                Arrays.asList("Margherita"), Collections.emptyList(),
                new SemanticKnowledgeProvider.PriceRange(4.0d, 12.0d));
        provider.addProduct("builtin-acqua", "Acqua minerale", "Bevande",
                Arrays.asList("Acqua naturale", "Acqua frizzante"),
                Arrays.asList(new SemanticKnowledgeProvider.QuantityHint(0.5d, "L"),
                        new SemanticKnowledgeProvider.QuantityHint(1.0d, "L")),
                new SemanticKnowledgeProvider.PriceRange(0.5d, 4.0d));
        provider.addProduct("builtin-birra-media", "Birra media", "Birre",
                Arrays.asList("Birra alla spina media"),
                Collections.singletonList(new SemanticKnowledgeProvider.QuantityHint(0.4d, "L")),
                new SemanticKnowledgeProvider.PriceRange(3.0d, 8.0d));
        provider.addProduct("builtin-spritz", "Spritz", "Aperitivi",
                Arrays.asList("Aperol Spritz"), Collections.emptyList(),
                new SemanticKnowledgeProvider.PriceRange(3.0d, 10.0d));
        return provider;
    }
}
