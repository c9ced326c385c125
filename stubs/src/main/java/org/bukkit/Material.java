// Stand-in for the server API's Material: a small set of blocks and items with the properties the plug-ins ask for.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

import org.bukkit.inventory.EquipmentSlot;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA,
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, BEDROCK, SAND, GRAVEL, GLASS, OAK_LOG, OAK_PLANKS, NETHERRACK,
    MAGMA_BLOCK, CACTUS, POWDER_SNOW, TNT, OBSIDIAN, GOLD_BLOCK, DIAMOND_BLOCK, CHEST, TRAPPED_CHEST, BARREL,
    HOPPER, SHULKER_BOX, ANVIL, BARRIER, LIME_CONCRETE, RED_CONCRETE, BLACK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE, OAK_SIGN, TORCH, SHORT_GRASS,
    PLAYER_HEAD, ARROW, PAPER, BOOK, WRITABLE_BOOK, WRITTEN_BOOK, NAME_TAG, COMPASS, CLOCK, COMPARATOR, LIME_DYE,
    ENDER_PEARL, EXPERIENCE_BOTTLE, SNOWBALL, EMERALD, DIAMOND, GOLD_INGOT, IRON_INGOT, NETHER_STAR, BREAD, APPLE,
    GOLDEN_APPLE, COOKED_BEEF, TOTEM_OF_UNDYING, SHIELD, ELYTRA, BOW, FISHING_ROD, WOLF_ARMOR,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, IRON_AXE, DIAMOND_AXE,
    IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE, IRON_SHOVEL,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    private static final Set<Material> NOT_SOLID = Set.of(AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, POWDER_SNOW,
            STONE_PRESSURE_PLATE, OAK_PRESSURE_PLATE, OAK_SIGN, TORCH, SHORT_GRASS);
    private static final Set<Material> BLOCKS = Set.of(STONE, GRASS_BLOCK, DIRT, COBBLESTONE, BEDROCK, SAND,
            GRAVEL, GLASS, OAK_LOG, OAK_PLANKS, NETHERRACK, MAGMA_BLOCK, CACTUS, POWDER_SNOW, TNT, OBSIDIAN,
            GOLD_BLOCK, DIAMOND_BLOCK, CHEST, TRAPPED_CHEST, BARREL, HOPPER, SHULKER_BOX, ANVIL, BARRIER,
            LIME_CONCRETE, RED_CONCRETE, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, STONE_PRESSURE_PLATE,
            OAK_PRESSURE_PLATE, OAK_SIGN, TORCH, SHORT_GRASS, PLAYER_HEAD);

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isItem() { return this != WATER && this != LAVA && this != CAVE_AIR && this != VOID_AIR; }
    public boolean isBlock() { return isAir() || this == WATER || this == LAVA || BLOCKS.contains(this); }
    public boolean isSolid() { return isBlock() && !NOT_SOLID.contains(this); }

    /** Whether the block holds an inventory (stand-in helper for Block.getState). */
    public boolean isContainer() {
        return this == CHEST || this == TRAPPED_CHEST || this == BARREL || this == HOPPER || this == SHULKER_BOX;
    }

    public int getMaxStackSize() {
        // Here PLAYER_HEAD gives 1 through its HEAD slot and SHULKER_BOX gives 64, while the game
        // stacks player heads to 64 and shulker boxes to 1.
        if (getEquipmentSlot() != EquipmentSlot.HAND || name().endsWith("_SWORD") || name().endsWith("_AXE")
                || name().endsWith("_PICKAXE") || name().endsWith("_SHOVEL") || this == BOW || this == FISHING_ROD
                || this == WRITABLE_BOOK || this == TOTEM_OF_UNDYING) return 1;
        return this == ENDER_PEARL || this == SNOWBALL || this == OAK_SIGN || this == WRITTEN_BOOK ? 16 : 64;
    }

    public EquipmentSlot getEquipmentSlot() {
        String name = name();
        if (name.endsWith("_HELMET") || this == PLAYER_HEAD) return EquipmentSlot.HEAD;
        if (name.endsWith("_CHESTPLATE") || this == ELYTRA) return EquipmentSlot.CHEST;
        if (name.endsWith("_LEGGINGS")) return EquipmentSlot.LEGS;
        if (name.endsWith("_BOOTS")) return EquipmentSlot.FEET;
        if (this == WOLF_ARMOR) return EquipmentSlot.BODY;
        return this == SHIELD ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /**
     * AIR, CAVE_AIR, VOID_AIR, WATER and LAVA are not in BLOCKS, so they get item keys here,
     * though isBlock is true for them and the server API gives block keys to blocks.
     */
    public String getTranslationKey() {
        return (BLOCKS.contains(this) ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }

    /** A material by name ("diamond", "minecraft:diamond", "DIAMOND"), or null. */
    public static Material matchMaterial(String name) {
        // Only single spaces become underscores here, and "minecraft:" is removed anywhere in the
        // name; the server API turns runs of whitespace into one underscore and drops other
        // non-word characters.
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
