// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): who asks for a shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext { // stand-in only
        INSTANCE
    }
}
