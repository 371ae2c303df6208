/*
 * Wand that selects a box of blocks with two clicks. The first click on a block stores that
 * position and the level's dimension key in the stack's custom data; a second click in the same
 * dimension clears that data and registers the box between the two corners as a main selection.
 * Sneaking while a start is pending in this dimension cancels it. Only players allowed by the
 * server config can use the wand, and pendingStart lets other code read the stored corner.
 */
package com.teldetra.item;

import com.teldetra.NSMServerConfig;
import com.teldetra.data.SelectionBounds;
import com.teldetra.data.SelectionStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

public final class SelectionWandItem extends Item {
    private static final String START_X = "SelectionStartX";
    private static final String START_Y = "SelectionStartY";
    private static final String START_Z = "SelectionStartZ";
    private static final String START_DIM = "SelectionStartDimension";

    public SelectionWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack itemStack) {
        // A new stack is returned rather than a copy, so a pending start stored on the used wand
        // is not carried into the crafting remainder.
        return new ItemStack(this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success without changing the stack; the server alone stores or clears
        // the start.
        if (context.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (context.getLevel() instanceof ServerLevel level && context.getPlayer() instanceof ServerPlayer player) {
            if (!NSMServerConfig.canUseSelectionWand(player)) {
                player.displayClientMessage(Component.translatable("message.teldetra.selection_wand_requires_admin"), true);
                return InteractionResult.FAIL;
            }
            ItemStack stack = context.getItemInHand();
            BlockPos clicked = context.getClickedPos();
            // copyTag returns a copy, so changes only reach the stack through the set calls in
            // setStart and clearStart.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            String dimension = SelectionStorage.dimensionKey(level);
            // Sneaking cancels only when a start exists in this dimension; a sneaking click with
            // no such start falls through and sets a new start.
            if (player.isShiftKeyDown() && tag.contains(START_DIM) && dimension.equals(tag.getString(START_DIM))) {
                clearStart(stack);
                player.displayClientMessage(Component.translatable("message.teldetra.main_cancelled"), true);
                return InteractionResult.SUCCESS;
            }
            // A start stored in another dimension fails this test, so the click replaces it with a
            // new start here instead of spanning dimensions.
            if (tag.contains(START_DIM) && dimension.equals(tag.getString(START_DIM))) {
                BlockPos start = new BlockPos(tag.getInt(START_X), tag.getInt(START_Y), tag.getInt(START_Z));
                // The start is cleared before the selection is stored, so the next click begins a
                // new selection.
                clearStart(stack);
                SelectionStorage.addMainSelection(level, player, SelectionBounds.between(start, clicked));
                return InteractionResult.SUCCESS;
            }
            setStart(stack, clicked, dimension);
            player.displayClientMessage(Component.translatable("message.teldetra.main_start",
                    clicked.toShortString()), true);
            return InteractionResult.SUCCESS;
        }
        // Reached when the level or the acting player is not a server instance, such as when no
        // player made the click.
        return InteractionResult.PASS;
    }

    /**
     * Returns null when no start is stored or when it belongs to another dimension than the one
     * given.
     */
    public static BlockPos pendingStart(ItemStack stack, String dimension) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.contains(START_DIM) && dimension.equals(tag.getString(START_DIM))) {
            return new BlockPos(tag.getInt(START_X), tag.getInt(START_Y), tag.getInt(START_Z));
        }
        return null;
    }

    /**
     * Writes all four keys together so a stored start always carries its dimension.
     */
    private static void setStart(ItemStack stack, BlockPos pos, String dimension) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(START_X, pos.getX());
        tag.putInt(START_Y, pos.getY());
        tag.putInt(START_Z, pos.getZ());
        tag.putString(START_DIM, dimension);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Removes only the start keys and keeps any other custom data on the stack.
     */
    private static void clearStart(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove(START_X);
        tag.remove(START_Y);
        tag.remove(START_Z);
        tag.remove(START_DIM);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
