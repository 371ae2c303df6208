/*
 * Keeps one SelectionDatabase per server level in memory, loaded lazily from a JSON file under the
 * world's data/<mod id> folder. captureBlocks snapshots a main selection's non-air blocks, with
 * their state, colour and container contents. save then writes the whole database back through
 * DiagramDataCodec. saveAndSync also sends the dimension's database to every player in that level.
 * The same JSON text is used for the file and for the sync payload.
 */
package com.teldetra.data;

import com.teldetra.TeldeTra;
import com.teldetra.network.payload.SyncSelectionsPayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's selections, one database per dimension, each kept in a JSON file in the world
 * folder. Only exportDirectory is used on the client.
 */
public final class SelectionStorage {
    /**
     * Keyed by level object; nothing in this class removes an entry once it is loaded.
     */
    private static final Map<ServerLevel, SelectionDatabase> DATABASES = new HashMap<>();

    private SelectionStorage() {
    }

    /**
     * The expstrsch folder in the game folder, for .ess and .png files on either side.
     */
    public static Path exportDirectory() {
        return FMLPaths.GAMEDIR.get().resolve("expstrsch");
    }

    public static String dimensionKey(Level level) {
        return level.dimension().location().toString();
    }

    public static SelectionDatabase database(ServerLevel level) {
        // The first call for a level reads its file, and later calls return that same object, so
        // edits made to it are exactly what save writes.
        return DATABASES.computeIfAbsent(level, SelectionStorage::load);
    }

    /**
     * Replaces the saved blocks with every non-air block now in the bounds, and stores the result.
     */
    public static void refreshBlocks(ServerLevel level, MainSelection selection) {
        captureBlocks(level, selection);
        save(level);
    }

    private static void captureBlocks(ServerLevel level, MainSelection selection) {
        // Clearing first drops blocks that have since become air, so the map reflects only the
        // current scan.
        selection.blocks.clear();
        SelectionBounds bounds = selection.bounds;
        // Visits every position of the inclusive box, sizeX × sizeY × sizeZ of them; a 5 × 7 × 6
        // box reads 210 block states.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Air is never stored, so a position missing from the map means air.
                    if (state.isAir()) {
                        continue;
                    }
                    // Each entry records the "x,y,z" key, the block's registry id, the full state
                    // string such as minecraft:oak_stairs[facing=east], and the colour from
                    // SelectionAlgorithms.
                    SavedBlock block = new SavedBlock(PositionKey.of(pos),
                            BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                            BlockStateParser.serialize(state),
                            SelectionAlgorithms.blockColor(state, level, pos));
                    // Any block entity that is a Container has its stacks summed per item; stacks
                    // of 5 and 7 diamonds give one entry with count 12.
                    if (level.getBlockEntity(pos) instanceof Container container) {
                        block.inventory.addAll(InventoryEntry.of(container));
                    }
                    // Keyed by the same position string, so the map holds at most one block per
                    // position.
                    selection.blocks.put(block.pos, block);
                }
            }
        }
    }

    public static void saveAndSync(ServerLevel level) {
        save(level);
        // Only players in this level are synced, since each player receives the database of its
        // own dimension.
        for (ServerPlayer player : level.players()) {
            sync(player);
        }
    }

    /**
     * Sends the player the database of the dimension it is in.
     */
    public static void sync(ServerPlayer player) {
        // Calling database here loads the player's level from disk if it has not been cached yet.
        PacketDistributor.sendToPlayer(player,
                new SyncSelectionsPayload(DiagramDataCodec.databaseToJson(database(player.serverLevel()))));
    }

    public static MainSelection addMainSelection(ServerLevel level, ServerPlayer player, SelectionBounds bounds) {
        // The selection is added before its blocks are captured, and saveAndSync then writes and
        // broadcasts the result in one step.
        MainSelection selection = database(level).add(dimensionKey(level), bounds);
        captureBlocks(level, selection);
        saveAndSync(level);
        player.displayClientMessage(Component.translatable("message.teldetra.main_created", selection.displayComponent()), true);
        return selection;
    }

    private static Path file(ServerLevel level) {
        // The ':' of the dimension key becomes '_', so minecraft:the_nether is stored as
        // minecraft_the_nether.json.
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(TeldeTra.MOD_ID)
                .resolve(dimensionKey(level).replace(':', '_') + ".json");
    }

    private static SelectionDatabase load(ServerLevel level) {
        Path file = file(level);
        // With no file yet, the level starts with an empty database.
        if (!Files.exists(file)) {
            return new SelectionDatabase();
        }
        try {
            return DiagramDataCodec.databaseFromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            // A read failure is rethrown unchecked; computeIfAbsent then records no entry, so the
            // next call tries the read again.
            throw new UncheckedIOException(exception);
        }
    }

    private static void save(ServerLevel level) {
        Path file = file(level);
        try {
            // Creating the parent folders lets the first save in a new world succeed.
            Files.createDirectories(file.getParent());
            Files.writeString(file, DiagramDataCodec.databaseToJson(database(level)), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A write failure is only logged: the in-memory database keeps the change, and the
            // next save writes the whole file again.
            TeldeTra.LOGGER.error("Failed to save selections of {}", dimensionKey(level), exception);
        }
    }
}
