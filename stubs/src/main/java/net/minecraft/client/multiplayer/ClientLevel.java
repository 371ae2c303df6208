// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's copy of a level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    // stand-in only shape
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
