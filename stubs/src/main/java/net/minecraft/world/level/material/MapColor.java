// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): map colours of blocks.
package net.minecraft.world.level.material;

/**
 * Only four colours, and no lookup by id.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
