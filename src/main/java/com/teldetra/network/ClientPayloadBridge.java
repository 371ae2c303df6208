/*
 * Receives each server-to-client payload and forwards it to the public static method of the same
 * name on com.teldetra.client.ClientHooks. Every handler funnels into one generic dispatcher,
 * which does nothing outside the client distribution.
 */
package com.teldetra.network;

import com.teldetra.TeldeTra;
import com.teldetra.network.payload.DiagramNoticePayload;
import com.teldetra.network.payload.ExportEssPayload;
import com.teldetra.network.payload.OpenDiagramPayload;
import com.teldetra.network.payload.OpenImportPayload;
import com.teldetra.network.payload.SyncSelectionsPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadBridge {
    private ClientPayloadBridge() {
    }

    public static void handleSync(SyncSelectionsPayload payload, IPayloadContext context) {
        handleClientPayload("handleSync", SyncSelectionsPayload.class, payload);
    }

    public static void handleOpenDiagram(OpenDiagramPayload payload, IPayloadContext context) {
        handleClientPayload("handleOpenDiagram", OpenDiagramPayload.class, payload);
    }

    public static void handleOpenImport(OpenImportPayload payload, IPayloadContext context) {
        handleClientPayload("handleOpenImport", OpenImportPayload.class, payload);
    }

    public static void handleDiagramNotice(DiagramNoticePayload payload, IPayloadContext context) {
        handleClientPayload("handleDiagramNotice", DiagramNoticePayload.class, payload);
    }

    public static void handleExportEss(ExportEssPayload payload, IPayloadContext context) {
        handleClientPayload("handleExportEss", ExportEssPayload.class, payload);
    }

    /**
     * getMethod matches the parameter type exactly, so each hook must be public, static and take
     * exactly payloadType; a null receiver is passed because the method is static.
     */
    private static <T> void handleClientPayload(String method, Class<T> payloadType, T payload) {
        // On a dedicated server the payload is dropped without any lookup.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Client hooks are looked up reflectively so client-only classes are never loaded on a server.
        try {
            Class<?> hooks = Class.forName("com.teldetra.client.ClientHooks");
            hooks.getMethod(method, payloadType).invoke(null, payload);
        } catch (ReflectiveOperationException ex) {
            TeldeTra.LOGGER.error("Failed to dispatch client payload {}", method, ex);
        }
    }
}
