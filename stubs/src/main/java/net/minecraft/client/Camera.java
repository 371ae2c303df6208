// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the viewpoint the level is drawn from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;

    // stand-in only shape
    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }
}
