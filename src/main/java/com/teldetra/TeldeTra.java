/*
 * Mod entry point that wires registries, networking, configs and event handlers when the mod
 * loads. Block, item and creative-tab registries and the payload registration hook attach to the
 * mod event bus. Gameplay events go to the global game bus. Client-only setup is reached by
 * loading a class by name only on the client distribution, so this class has no compile-time link
 * to client code.
 */
package com.teldetra;

import com.mojang.logging.LogUtils;
import com.teldetra.event.CommonEvents;
import com.teldetra.network.ModNetworking;
import com.teldetra.registry.ModBlocks;
import com.teldetra.registry.ModCreativeTabs;
import com.teldetra.registry.ModItems;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(TeldeTra.MOD_ID)
public final class TeldeTra {
    public static final String MOD_ID = "teldetra";
    public static final String MOD_NAME = "Neo Structure Mapper";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader passes the mod's event bus and container; the registries must be attached here,
     * before registration events fire.
     */
    public TeldeTra(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);
        modEventBus.addListener(ModNetworking::register);

        // The server spec syncs per world while the client spec is local, matching how each set of
        // values is used.
        modContainer.registerConfig(ModConfig.Type.SERVER, NSMServerConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, NSMClientConfig.SPEC);

        NeoForge.EVENT_BUS.register(CommonEvents.class);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            initClient();
        }
    }

    private static void initClient() {
        try {
            // The class is resolved by name, so it is only loaded when this runs on the client.
            // Its static no-argument init method is invoked with a null receiver.
            Class.forName("com.teldetra.client.ClientStartup")
                    .getMethod("init")
                    .invoke(null);
        } catch (ReflectiveOperationException exception) {
            // A missing or failing client class is logged instead of rethrown, so the mod still
            // loads without client hooks.
            LOGGER.error("Failed to initialize Neo Structure Mapper client hooks", exception);
        }
    }
}
