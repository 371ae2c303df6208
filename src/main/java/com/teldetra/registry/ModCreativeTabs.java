/*
 * Registers one creative tab whose icon and contents come from ModItems. Its lambdas read the
 * deferred items only when called, so the items must already be registered when the tab is built
 * or shown.
 */
package com.teldetra.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "teldetra");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.teldetra"))
                    .icon(() -> ModItems.SELECTION_WAND.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here.
                        output.accept(ModItems.SELECTION_WAND.get());
                        output.accept(ModItems.STRUCTURE_DIAGRAM.get());
                        output.accept(ModItems.PORTABLE_DIAGRAM.get());
                    })
                    .build()
    );

    private ModCreativeTabs() {
    }
}
