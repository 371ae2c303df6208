// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the integrated server with overworld and nether.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer extends ReentrantBlockableEventLoop<Runnable> {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);

    // stand-in shape: the real constructor takes the whole world setup
    public MinecraftServer(Path worldDir) {
        super("Server");
        this.worldDir = worldDir;
        // Only the overworld and nether exist here; the game also creates the End and any datapack
        // dimensions, so getLevel gives null for those.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
