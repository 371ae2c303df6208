// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;

    // stand-in shape; joins the server's player list
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        server.getPlayerList().getPlayers().add(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int level) { // stand-in only
        this.permissionLevel = level;
    }
}
