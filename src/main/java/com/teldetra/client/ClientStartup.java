/*
 * Registers the client event handlers on the game bus once, however many times init is called.
 */
package com.teldetra.client;

import net.neoforged.neoforge.common.NeoForge;

public final class ClientStartup {
    private static boolean initialized;

    private ClientStartup() {
    }

    /**
     * Invoked reflectively by the mod entry point on the client distribution.
     */
    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        NeoForge.EVENT_BUS.register(ClientEvents.class);
    }

}
