// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    // stand-in only shape
    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
