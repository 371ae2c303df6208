/*
 * Registers the six custom payload types with the NeoForge payload registrar, each with its stream
 * codec and handler. Five go from server to client and are handled by ClientPayloadBridge;
 * DiagramActionPayload goes from client to server and is handled by ServerPayloadHandler.
 */
package com.teldetra.network;

import com.teldetra.network.payload.DiagramActionPayload;
import com.teldetra.network.payload.DiagramNoticePayload;
import com.teldetra.network.payload.ExportEssPayload;
import com.teldetra.network.payload.OpenDiagramPayload;
import com.teldetra.network.payload.OpenImportPayload;
import com.teldetra.network.payload.SyncSelectionsPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * Must be called from a RegisterPayloadHandlersEvent listener, since the registrar is obtained
     * from that event.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The argument is the registrar's network version; peers that declare a different version
        // are not compatible for these payloads.
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToClient(SyncSelectionsPayload.TYPE, SyncSelectionsPayload.STREAM_CODEC,
                ClientPayloadBridge::handleSync);
        registrar.playToClient(OpenDiagramPayload.TYPE, OpenDiagramPayload.STREAM_CODEC,
                ClientPayloadBridge::handleOpenDiagram);
        registrar.playToClient(OpenImportPayload.TYPE, OpenImportPayload.STREAM_CODEC,
                ClientPayloadBridge::handleOpenImport);
        // This is the only registration running on the server side, so client requests for diagram
        // actions all enter through ServerPayloadHandler.handleAction.
        registrar.playToServer(DiagramActionPayload.TYPE, DiagramActionPayload.STREAM_CODEC,
                ServerPayloadHandler::handleAction);
        registrar.playToClient(DiagramNoticePayload.TYPE, DiagramNoticePayload.STREAM_CODEC,
                ClientPayloadBridge::handleDiagramNotice);
        registrar.playToClient(ExportEssPayload.TYPE, ExportEssPayload.STREAM_CODEC,
                ClientPayloadBridge::handleExportEss);
    }
}
