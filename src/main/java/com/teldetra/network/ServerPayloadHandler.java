/*
 * Handles diagram actions that a client sends to the server as an action name plus a JSON body,
 * and carries out each one for the sending player. handleAction moves the work onto the server
 * thread, and handleActionOnServer parses the JSON and hands it to one handler chosen by the
 * action name. Most handlers get their target selection through sourceSelection, either from a
 * portable diagram item or from the level's selection database by id, change it, and then write it
 * back through persistSource. The export and import handlers create portable diagram items or
 * write and read ESS files, and report the outcome as action-bar messages and notice packets.
 */
package com.teldetra.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldetra.NSMServerConfig;
import com.teldetra.TeldeTra;
import com.teldetra.data.BlockAnnotation;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionAlgorithms;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionDatabase;
import com.teldetra.data.SelectionStorage;
import com.teldetra.data.SubSelection;
import com.teldetra.export.EssExporter;
import com.teldetra.network.payload.DiagramActionPayload;
import com.teldetra.network.payload.DiagramNoticePayload;
import com.teldetra.network.payload.ExportEssPayload;
import com.teldetra.network.payload.OpenDiagramPayload;
import com.teldetra.network.payload.OpenImportPayload;
import com.teldetra.registry.ModItems;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {

    /**
     * The class holds only static handlers, and the private constructor stops it from being
     * instantiated.
     */
    private ServerPayloadHandler() {
    }

    /**
     * Payloads whose sender is not a ServerPlayer are dropped without any reply.
     */
    public static void handleAction(DiagramActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // enqueueWork runs the handler on the server's main thread, so changes to the world, the
        // database and the inventory happen there rather than on the network thread.
        context.enqueueWork(() -> handleActionOnServer(payload, player));
    }

    /**
     * Malformed JSON, a body that is not an object, or a field that is missing or has the wrong
     * type inside a handler all surface as RuntimeExceptions. They are caught here once for every
     * action, logged with the action name, and reported as both an action-bar message and an error
     * notice.
     */
    private static void handleActionOnServer(DiagramActionPayload payload, ServerPlayer player) {
        try {
            JsonObject data = JsonParser.parseString(payload.json()).getAsJsonObject();

            switch (payload.action()) {
                case "update_block" -> updateBlock(player, data);
                case "rename_main" -> renameMain(player, data);
                case "add_sub" -> addSubSelection(player, data);
                case "delete_sub" -> deleteSubSelection(player, data);
                case "rename_sub" -> renameSubSelection(player, data);
                case "export_portable" -> exportPortable(player, data);
                case "export_ess" -> exportEss(player, data);
                case "import_ess" -> importEss(player, data);
                case "refresh_import" -> openImport(player);
                // An unknown action name only gets an action-bar message and no notice packet.
                default -> player.displayClientMessage(Component.translatable("message.teldetra.unknown_action", payload.action()), true);
            }
        } catch (RuntimeException exception) {
            TeldeTra.LOGGER.warn("Ignored invalid diagram action payload for {}", payload.action(), exception);
            player.displayClientMessage(Component.translatable("message.teldetra.invalid_action_payload"), true);
            sendNotice(player, DiagramNoticePayload.noArgument("message.teldetra.invalid_action_payload", true));
        }
    }

    private static void updateBlock(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, false);
        if (sourceOptional.isEmpty()) {
            return;
        }

        BlockAnnotation annotation = BlockAnnotation.fromJson(data.getAsJsonObject("annotation"));
        MainSelection source = sourceOptional.get();
        // An annotation is applied only if its position lies inside the main bounds and already
        // has a recorded block; otherwise the request is ignored without any message.
        if (!source.bounds.containsKey(annotation.pos) || !source.blocks.containsKey(annotation.pos)) {
            return;
        }

        source.putAnnotation(annotation);
        // False means the data is saved but the client's open screen is not sent again, unlike the
        // structural edits below.
        persistSource(player, data, source, false);
    }

    private static void renameMain(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, false);
        if (sourceOptional.isEmpty()) {
            return;
        }

        MainSelection source = sourceOptional.get();
        // Surrounding whitespace is trimmed, so "  Tower " is stored as "Tower".
        source.name = data.get("name").getAsString().trim();
        persistSource(player, data, source, true);
    }

    private static void addSubSelection(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, false);
        if (sourceOptional.isEmpty()) {
            return;
        }

        MainSelection source = sourceOptional.get();
        int colorIndex = data.get("colorIndex").getAsInt();
        SelectionBounds bounds = SelectionBounds.fromJson(data.getAsJsonObject("bounds"));
        // The sub-selection's bounds must lie fully inside the main selection's bounds, or nothing
        // is added and no reply is sent.
        if (!source.bounds.contains(bounds)) {
            return;
        }

        // The one client index both gets stored and picks the dye color through
        // SelectionAlgorithms.dyeColor.
        source.addSubSelection(bounds, colorIndex, SelectionAlgorithms.dyeColor(colorIndex));
        persistSource(player, data, source, true);
    }

    private static void deleteSubSelection(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, false);
        if (sourceOptional.isEmpty()) {
            return;
        }

        MainSelection source = sourceOptional.get();
        int subId = data.get("subId").getAsInt();
        // Every sub-selection with a matching id is removed. If none matches, the selection is
        // still persisted and the screen refreshed.
        source.subSelections.removeIf(sub -> sub.id == subId);
        persistSource(player, data, source, true);
    }

    private static void renameSubSelection(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, false);
        if (sourceOptional.isEmpty()) {
            return;
        }

        MainSelection source = sourceOptional.get();
        int subId = data.get("subId").getAsInt();
        // Only the first sub-selection with the id is renamed, because the loop breaks on the
        // first match.
        for (SubSelection sub : source.subSelections) {
            if (sub.id == subId) {
                sub.name = data.get("name").getAsString().trim();
                break;
            }
        }
        persistSource(player, data, source, true);
    }

    private static void exportPortable(ServerPlayer player, JsonObject data) {
        // True makes a world-stored selection re-read its blocks from the level before encoding; a
        // portable source is read from the item as it is.
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, true);
        if (sourceOptional.isEmpty()) {
            return;
        }

        ItemStack exported = new ItemStack(ModItems.PORTABLE_DIAGRAM.get());
        DiagramDataCodec.writePortable(exported, sourceOptional.get());
        // Inventory.add returns false when the stack could not be placed in full; whatever is left
        // is then dropped at the player instead of being lost.
        if (!player.getInventory().add(exported)) {
            player.drop(exported, false);
        }

        player.displayClientMessage(Component.translatable("message.teldetra.export_portable"), true);
        sendNotice(player, DiagramNoticePayload.noArgument("message.teldetra.export_portable", false));
    }

    private static void exportEss(ServerPlayer player, JsonObject data) {
        Optional<MainSelection> sourceOptional = sourceSelection(player, data, true);
        if (sourceOptional.isEmpty()) {
            return;
        }

        try {
            Path path = EssExporter.export(sourceOptional.get());
            // The path is made absolute and normalized so the message shows one full location, for
            // example a relative exports/x path resolved against the server's working directory.
            String fullPath = path.toAbsolutePath().normalize().toString();
            player.displayClientMessage(Component.translatable("message.teldetra.export_ess", fullPath), true);
            sendNotice(player, new DiagramNoticePayload("message.teldetra.export_ess", fullPath, false));
            // After the success notice, the selection itself is sent to the client as well.
            PacketDistributor.sendToPlayer(player, ExportEssPayload.fromSelection(sourceOptional.get()));
        } catch (IOException exception) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            String reason = String.valueOf(exception.getMessage());
            player.displayClientMessage(Component.translatable("message.teldetra.export_ess_failed", reason), true);
            sendNotice(player, new DiagramNoticePayload("message.teldetra.export_ess_failed", reason, true));
        }
    }

    private static void importEss(ServerPlayer player, JsonObject data) {
        if (!NSMServerConfig.isEssImportEnabled()) {
            player.displayClientMessage(Component.translatable("message.teldetra.ess_import_disabled"), true);
            return;
        }

        try {
            // A request without "source" is treated as a server-file import. Only the exact value
            // "client" takes the JSON selection from the body; any other value reads a server
            // file.
            String source = data.has("source") ? data.get("source").getAsString() : "server";
            MainSelection imported;
            if ("client".equals(source)) {
                imported = DiagramDataCodec.selectionFromJson(data.get("selection").getAsString());
            } else {
                // Reading server-side ESS files needs a separate per-player permission on top of
                // the global import switch.
                if (!NSMServerConfig.canReadServerEssFiles(player)) {
                    player.displayClientMessage(Component.translatable("message.teldetra.server_ess_import_disabled"), true);
                    return;
                }
                imported = EssExporter.importSelection(data.get("file").getAsString());
            }
            // The structure diagram is looked up only after the selection has been read, so a
            // failed read consumes nothing.
            ItemStack input = findStructureDiagram(player);
            if (input.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.teldetra.import_requires_diagram"), true);
                return;
            }
            // Players with instabuild (creative mode) keep their structure diagram; everyone else
            // pays one.
            if (!player.getAbilities().instabuild) {
                input.shrink(1);
            }

            ItemStack portable = new ItemStack(ModItems.PORTABLE_DIAGRAM.get());
            DiagramDataCodec.writePortable(portable, imported);
            if (!player.getInventory().add(portable)) {
                player.drop(portable, false);
            }
            player.displayClientMessage(Component.translatable("message.teldetra.import_ess"), true);
        } catch (IOException | RuntimeException exception) {
            player.displayClientMessage(Component.translatable("message.teldetra.import_ess_failed", String.valueOf(exception.getMessage())), true);
        }
    }

    /**
     * Public so it can be called from outside this class as well as from the refresh_import
     * action. It tells the client whether server files may be listed for this player.
     */
    public static void openImport(ServerPlayer player) {
        if (!NSMServerConfig.isEssImportEnabled()) {
            player.displayClientMessage(Component.translatable("message.teldetra.ess_import_disabled"), true);
            return;
        }
        PacketDistributor.sendToPlayer(player, OpenImportPayload.fromFiles(NSMServerConfig.canReadServerEssFiles(player)));
    }

    private static Optional<MainSelection> sourceSelection(ServerPlayer player, JsonObject data, boolean refreshBlocks) {
        // A missing "portable" flag counts as false, which means the world database.
        boolean portable = data.has("portable") && data.get("portable").getAsBoolean();

        if (portable) {
            // refreshBlocks is not used in this portable branch.
            ItemStack stack = portableStack(player, data.get("selectedSlot").getAsInt());
            Optional<MainSelection> selection = DiagramDataCodec.readPortable(stack);
            if (selection.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.teldetra.portable_data_missing"), true);
                sendNotice(player, DiagramNoticePayload.noArgument("message.teldetra.portable_data_missing", true));
            }
            return selection;
        }

        int sourceId = data.get("sourceId").getAsInt();
        SelectionDatabase database = SelectionStorage.database(player.serverLevel());
        // A null result means no main selection has this id in the player's current level, and
        // that is reported as a missing selection.
        MainSelection source = database.get(sourceId);
        if (source == null) {
            player.displayClientMessage(Component.translatable("message.teldetra.main_missing"), true);
            sendNotice(player, DiagramNoticePayload.noArgument("message.teldetra.main_missing", true));
            return Optional.empty();
        }
        if (refreshBlocks) {
            SelectionStorage.refreshBlocks(player.serverLevel(), source);
        }
        return Optional.of(source);
    }

    /**
     * It must receive the same data as the preceding sourceSelection call, because it resolves the
     * destination again from the same "portable", "selectedSlot" or level fields.
     */
    private static void persistSource(ServerPlayer player, JsonObject data, MainSelection source, boolean refreshOpenScreen) {
        boolean portable = data.has("portable") && data.get("portable").getAsBoolean();
        if (portable) {
            int slot = data.get("selectedSlot").getAsInt();
            ItemStack stack = portableStack(player, slot);
            // If the portable item is no longer found, the changes are discarded without any
            // message.
            if (stack.isEmpty()) {
                return;
            }
            DiagramDataCodec.writePortable(stack, source);
            if (refreshOpenScreen) {
                // The slot is sent back so the client's next actions point at the same item.
                PacketDistributor.sendToPlayer(player, OpenDiagramPayload.portable(source, slot));
            }
            return;
        }

        // The whole level database is saved and synced, not only this selection.
        SelectionStorage.saveAndSync(player.serverLevel());
        if (refreshOpenScreen) {
            // The reopened screen gets only the database entries that intersect this selection,
            // not the full database.
            SelectionDatabase view = SelectionStorage.database(player.serverLevel()).intersectingView(source);
            PacketDistributor.sendToPlayer(player, OpenDiagramPayload.world(source, DiagramDataCodec.databaseToJson(view)));
        }
    }

    private static ItemStack portableStack(Player player, int selectedSlot) {
        Inventory inventory = player.getInventory();
        // The client's slot is used only if it is inside the inventory and holds a portable
        // diagram. Otherwise, for example with slot -1, the search falls back to the main hand and
        // then the off hand.
        if (selectedSlot >= 0 && selectedSlot < inventory.getContainerSize()) {
            ItemStack stack = inventory.getItem(selectedSlot);
            if (stack.is(ModItems.PORTABLE_DIAGRAM.get())) {
                return stack;
            }
        }
        ItemStack main = player.getMainHandItem();
        if (main.is(ModItems.PORTABLE_DIAGRAM.get())) {
            return main;
        }
        ItemStack offhand = player.getOffhandItem();
        // EMPTY tells callers that no portable diagram was found, and persistSource checks for it.
        return offhand.is(ModItems.PORTABLE_DIAGRAM.get()) ? offhand : ItemStack.EMPTY;
    }

    /**
     * The search goes main hand, then off hand, then inventory slots from index 0 upward, and the
     * first structure diagram found wins. The stack returned is the one held in the inventory, so
     * shrinking it uses up the player's item.
     */
    private static ItemStack findStructureDiagram(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.is(ModItems.STRUCTURE_DIAGRAM.get())) {
            return main;
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.is(ModItems.STRUCTURE_DIAGRAM.get())) {
            return offhand;
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ModItems.STRUCTURE_DIAGRAM.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static void sendNotice(ServerPlayer player, DiagramNoticePayload payload) {
        // Notices travel to the client as separate packets beside the action-bar messages, and the
        // boolean on each notice marks whether it is an error.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
