package com.teldetra.event;

import com.teldetra.NSMServerConfig;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionDatabase;
import com.teldetra.data.SelectionStorage;
import com.teldetra.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Game-bus handlers on the server: selection sync for joining players and wand deletion.
 */
public final class CommonEvents {
    private CommonEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SelectionStorage.sync(player);
        }
    }

    /**
     * Each dimension has its own database, so the client cache is replaced with the new one.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SelectionStorage.sync(player);
        }
    }

    /**
     * A left click with the wand deletes the selection that contains the block, instead of
     * breaking it.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND || !player.getMainHandItem().is(ModItems.SELECTION_WAND.get())) {
            return;
        }
        if (!NSMServerConfig.canUseSelectionWand(player)) {
            player.displayClientMessage(Component.translatable("message.teldetra.selection_wand_requires_admin"), true);
            return;
        }
        SelectionDatabase database = SelectionStorage.database(level);
        MainSelection selection = database.containing(event.getPos());
        if (selection == null) {
            return;
        }
        database.removeContaining(event.getPos());
        SelectionStorage.saveAndSync(level);
        player.displayClientMessage(Component.translatable("message.teldetra.main_removed", selection.displayComponent()), true);
        event.setCanceled(true);
    }
}
