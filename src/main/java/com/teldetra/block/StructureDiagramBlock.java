/*
 * A thin floor-sheet block that, when a permitted player uses it on the server, re-reads the
 * blocks of the main selection it lies in and sends that player the selection's diagram. The click
 * first passes the permission check in NSMServerConfig. The selection is then looked up by
 * position in the dimension's SelectionDatabase, and SelectionStorage re-captures and saves its
 * blocks. Last comes an OpenDiagramPayload carrying the JSON of the database view that
 * intersectingView returns for the selection.
 */
package com.teldetra.block;

import com.teldetra.NSMServerConfig;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionDatabase;
import com.teldetra.data.SelectionStorage;
import com.teldetra.network.payload.OpenDiagramPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A flat sheet placed inside a main selection. Using it opens that selection's diagram.
 */
public final class StructureDiagramBlock extends Block {
    /**
     * Block.box measures in sixteenths of a block, so this covers the full width and depth but
     * only 1/16 of the height, a sheet lying on the floor.
     */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public StructureDiagramBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Every outcome consumes the click, so a held item is never used on the diagram as well.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client side, or a player that is not a ServerPlayer, does nothing but still returns
        // SUCCESS, so the click is consumed on both sides.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // A player refused by the server config gets an action-bar message (the true flag) and no
        // diagram.
        if (!NSMServerConfig.canOpenStructureDiagram(serverPlayer)) {
            player.displayClientMessage(Component.translatable("message.teldetra.structure_diagram_requires_admin"), true);
            return InteractionResult.SUCCESS;
        }
        SelectionDatabase database = SelectionStorage.database(serverLevel);
        // The lookup uses the sheet's own position, so the block only works when placed inside
        // some main selection's bounds.
        MainSelection selection = database.containing(pos);
        if (selection == null) {
            player.displayClientMessage(Component.translatable("message.teldetra.main_missing"), true);
            return InteractionResult.SUCCESS;
        }
        // Refreshing first makes the diagram show the blocks as they are now rather than as
        // captured earlier, and it also rewrites the dimension's JSON file.
        SelectionStorage.refreshBlocks(serverLevel, selection);
        PacketDistributor.sendToPlayer(serverPlayer,
                OpenDiagramPayload.world(selection, DiagramDataCodec.databaseToJson(database.intersectingView(selection))));
        return InteractionResult.SUCCESS;
    }
}
