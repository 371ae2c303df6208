/*
 * Client-side handlers for server payloads. Each handler defers its work onto the game's main
 * thread through execute, because screens and the player may only be touched there. Sync payloads
 * replace the cached selection database. Diagram payloads either refresh the open diagram screen
 * or open a new one. Notices go to the open diagram screen, or to the player's action bar if none
 * is open. Export payloads write an .ess file locally and report the path or the failure the same
 * way.
 */
package com.teldetra.client;

import com.teldetra.TeldeTra;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.export.EssExporter;
import com.teldetra.network.payload.DiagramNoticePayload;
import com.teldetra.network.payload.ExportEssPayload;
import com.teldetra.network.payload.OpenDiagramPayload;
import com.teldetra.network.payload.OpenImportPayload;
import com.teldetra.network.payload.SyncSelectionsPayload;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static void handleSync(SyncSelectionsPayload payload) {
        // The raw JSON is parsed inside the cache, which falls back to an empty database on bad
        // input.
        Minecraft.getInstance().execute(() -> ClientSelectionCache.update(payload.json()));
    }

    public static void handleOpenDiagram(OpenDiagramPayload payload) {
        Minecraft.getInstance().execute(() -> {
            try {
                MainSelection selection = DiagramDataCodec.selectionFromJson(payload.json());
                Minecraft minecraft = Minecraft.getInstance();
                // Reuses the open screen only when it shows the same portable flag, source id and
                // slot, so its current view state survives a data refresh.
                if (minecraft.screen instanceof DiagramScreen screen && screen.isSameSource(payload.portable(), payload.sourceId(), payload.selectedSlot())) {
                    screen.refreshData(selection, payload.contextJson());
                } else {
                    minecraft.setScreen(new DiagramScreen(selection, payload.contextJson(), payload.portable(), payload.sourceId(), payload.selectedSlot()));
                }
            } catch (RuntimeException exception) {
                TeldeTra.LOGGER.error("Failed to open diagram payload", exception);
            }
        });
    }

    public static void handleOpenImport(OpenImportPayload payload) {
        Minecraft.getInstance().execute(() -> {
            try {
                Minecraft.getInstance().setScreen(new ImportEssScreen(payload.json()));
            } catch (RuntimeException exception) {
                TeldeTra.LOGGER.error("Failed to open ESS import payload", exception);
            }
        });
    }

    public static void handleDiagramNotice(DiagramNoticePayload payload) {
        Minecraft.getInstance().execute(() -> {
            // An empty argument selects the key alone, so translations without a placeholder
            // aren't given a stray argument.
            Component message = payload.argument().isEmpty()
                    ? Component.translatable(payload.key())
                    : Component.translatable(payload.key(), payload.argument());
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen instanceof DiagramScreen diagramScreen) {
                diagramScreen.showNotice(message, payload.error());
                // Only a successful export notice carrying a path opens the folder; see
                // shouldOpenExportFolder.
                if (shouldOpenExportFolder(payload)) {
                    diagramScreen.openExportFolder(payload.argument());
                }
            } else if (minecraft.player != null) {
                minecraft.player.displayClientMessage(message, true);
            }
        });
    }

    public static void handleExportEss(ExportEssPayload payload) {
        Minecraft.getInstance().execute(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            try {
                MainSelection selection = DiagramDataCodec.selectionFromJson(payload.json());
                Path exported = EssExporter.export(selection);
                // Made absolute and normalized so the same string is shown to the user and handed
                // to the folder opener.
                String displayPath = exported.toAbsolutePath().normalize().toString();
                Component message = Component.translatable("message.teldetra.export_ess", displayPath);
                if (minecraft.screen instanceof DiagramScreen diagramScreen) {
                    diagramScreen.showNotice(message, false);
                    diagramScreen.openExportFolder(displayPath);
                }
                // Also sent to the action bar even when the screen got the notice, so the path
                // stays visible after the screen closes.
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(message, true);
                }
            } catch (IOException | RuntimeException exception) {
                TeldeTra.LOGGER.error("Failed to export local ESS", exception);
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing inside the error path.
                Component message = Component.translatable("message.teldetra.export_ess_failed", String.valueOf(exception.getMessage()));
                if (minecraft.screen instanceof DiagramScreen diagramScreen) {
                    diagramScreen.showNotice(message, true);
                }
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(message, true);
                }
            }
        });
    }

    /**
     * True only for a non-error notice whose key is the export message and whose argument is not
     * blank.
     */
    private static boolean shouldOpenExportFolder(DiagramNoticePayload payload) {
        return !payload.error()
                && !payload.argument().isBlank()
                && "message.teldetra.export_ess".equals(payload.key());
    }

}
