// Stand-in for Minecraft (stubs/, see README): a few real vanilla ids of each registry the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;

public final class BuiltInRegistries {
    /**
     * Each registry holds just these ids, where Minecraft's holds every registered entry, modded
     * ones included.
     */
    public static final Registry<Object> ITEM = new Registry<>("minecraft:golden_apple",
            "minecraft:netherite_ingot", "minecraft:ender_pearl", "minecraft:redstone_torch", "minecraft:elytra");
    public static final Registry<Object> BLOCK = new Registry<>("minecraft:deepslate_diamond_ore",
            "minecraft:cobblestone", "minecraft:netherrack", "minecraft:glowstone");
    public static final Registry<Object> ENTITY_TYPE = new Registry<>("minecraft:creeper",
            "minecraft:enderman", "minecraft:zombified_piglin", "minecraft:wither_skeleton");
    public static final Registry<Object> MOB_EFFECT = new Registry<>("minecraft:haste", "minecraft:slow_falling");
    public static final Registry<Object> POTION = new Registry<>("minecraft:long_night_vision",
            "minecraft:strong_swiftness");
    public static final Registry<Object> VILLAGER_PROFESSION = new Registry<>("minecraft:cartographer",
            "minecraft:fletcher", "minecraft:toolsmith");

    private BuiltInRegistries() {
    }
}
