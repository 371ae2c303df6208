// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player as seen by the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"));

    public AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /**
     * getSkin always gives the default wide skin here; Minecraft returns the player's own skin.
     */
    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}
