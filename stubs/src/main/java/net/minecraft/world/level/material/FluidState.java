// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): fluid in a block (always empty here).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(); // stand-in only

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
