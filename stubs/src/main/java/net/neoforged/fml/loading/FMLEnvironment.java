// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): which side this is.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
