/*
 * Registers three items through a deferred register in the teldetra namespace. Each item is
 * created lazily by its supplier, and ModCreativeTabs reads these holders to fill its tab.
 */
package com.teldetra.registry;

import com.teldetra.item.PortableDiagramItem;
import com.teldetra.item.SelectionWandItem;
import com.teldetra.item.StructureDiagramItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("teldetra");

    public static final DeferredItem<Item> SELECTION_WAND = ITEMS.register(
            "selection_wand",
            () -> new SelectionWandItem(new Item.Properties().stacksTo(1))
    );

    /**
     * Structure diagrams stack to 16, while the wand and the portable diagram each stack to 1.
     */
    public static final DeferredItem<Item> STRUCTURE_DIAGRAM = ITEMS.register(
            "structure_diagram",
            () -> new StructureDiagramItem(new Item.Properties().stacksTo(16))
    );

    public static final DeferredItem<Item> PORTABLE_DIAGRAM = ITEMS.register(
            "portable_diagram",
            () -> new PortableDiagramItem(new Item.Properties().stacksTo(1))
    );

    private ModItems() {
    }
}
