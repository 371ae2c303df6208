// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a loaded mod and its configs.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfigSpec> serverConfigs = new ArrayList<>();
    private final List<ModConfigSpec> clientConfigs = new ArrayList<>();

    // stand-in shape: concrete here
    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ModConfigSpec configSpec = (ModConfigSpec) spec;
        if (type == ModConfig.Type.SERVER) {
            serverConfigs.add(configSpec);
        } else {
            clientConfigs.add(configSpec);
        }
    }

    public void loadClientConfigs() { // stand-in only: each game start reads its game folder's config
        for (ModConfigSpec spec : clientConfigs) {
            spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-client.toml"));
        }
    }

    public void loadServerConfigs(Path worldDir) { // stand-in only
        for (ModConfigSpec spec : serverConfigs) {
            spec.load(worldDir.resolve("serverconfig").resolve(modId + "-server.toml"));
        }
    }
}
