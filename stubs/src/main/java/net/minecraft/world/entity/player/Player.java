// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player with inventory, abilities and chat output.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final List<String> messages = new ArrayList<>(); // stand-in only
    public final List<ItemStack> dropped = new ArrayList<>(); // stand-in only
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;

    // stand-in shape: the real constructor also takes a spawn position and rotation
    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.eyeHeight = 1.62F;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * Creative here means only the instabuild ability, not the game mode.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    /**
     * Records and prints the text instead of sending it to the client.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        String text = message.getString();
        messages.add(text);
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + text);
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        dropped.add(stack);
        System.out.println("[drop] " + stack);
        // The entity here has no level and never enters the world.
        return new ItemEntity(null, getX(), getEyePosition().y - 0.3, getZ(), stack);
    }
}
