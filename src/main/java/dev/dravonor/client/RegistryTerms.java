package dev.dravonor.client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Harvests domain vocabulary from the registries - item, block, entity and effect names - so game words
 * are not taken for misspellings.
 */
public final class RegistryTerms {
    private RegistryTerms() {
    }

    /**
     * Words harvested from item, block, entity, effect, potion and villager-profession ids: every
     * namespace and each path segment.
     */
    public static Set<String> collect() {
        // The set removes duplicates across registries; the order is unspecified.
        Set<String> terms = new HashSet<>();
        List<Registry<?>> registries = List.of(
                BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.POTION, BuiltInRegistries.VILLAGER_PROFESSION);
        for (Registry<?> registry : registries) {
            registry.keySet().forEach(id -> {
                terms.add(id.getNamespace());
                // Splits on _, / and ., e.g. minecraft:golden_apple gives "minecraft", "golden"
                // and "apple". Empty pieces from "a__b" fall to the length filter.
                terms.addAll(Arrays.asList(id.getPath().split("[_/.]")));
            });
        }
        // Drop one- and two-letter fragments.
        terms.removeIf(t -> t.length() < 3);
        return terms;
    }
}
