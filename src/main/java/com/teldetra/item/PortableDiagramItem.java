/*
 * Item that opens a stored diagram: on the server it reads portable diagram data from the stack
 * and sends an open payload to the using player, or shows an action-bar message when the stack
 * holds none. A stack that holds data renders with the enchantment glint.
 */
package com.teldetra.item;

import com.teldetra.data.DiagramDataCodec;
import com.teldetra.network.payload.OpenDiagramPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PortableDiagramItem extends Item {
    public PortableDiagramItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack usedStack = player.getItemInHand(usedHand);
        ItemStack mainHandStack = player.getMainHandItem();
        // The main-hand copy of this item is preferred even when the off hand triggered the use,
        // and the hotbar slot is sent only in that case, otherwise -1.
        ItemStack stack = mainHandStack.is(this) ? mainHandStack : usedStack;
        int selectedSlot = mainHandStack.is(this) ? player.getInventory().selected : -1;
        // The client does nothing here; only the server reads the data and decides what to send.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            var data = DiagramDataCodec.readPortable(stack);
            if (data.isPresent()) {
                PacketDistributor.sendToPlayer(serverPlayer,
                        OpenDiagramPayload.portable(data.get(), selectedSlot));
            } else {
                player.displayClientMessage(Component.translatable("message.teldetra.portable_no_data"), true);
            }
        }
        // Success is returned on both sides, and also when no data was found, so the use is
        // consumed either way.
        return InteractionResultHolder.success(usedStack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return DiagramDataCodec.readPortable(stack).isPresent() || super.isFoil(stack);
    }
}
