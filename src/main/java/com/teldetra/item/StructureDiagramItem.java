package com.teldetra.item;

import com.teldetra.network.ServerPayloadHandler;
import com.teldetra.registry.ModBlocks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Places the structure diagram block, and is the blank that an ESS import turns into a portable
 * diagram. Used in the air, it opens the import screen.
 */
public final class StructureDiagramItem extends BlockItem {
    public StructureDiagramItem(Properties properties) {
        super(ModBlocks.STRUCTURE_DIAGRAM_BLOCK.get(), properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ServerPayloadHandler.openImport(serverPlayer);
        }
        return InteractionResultHolder.success(player.getItemInHand(usedHand));
    }
}
