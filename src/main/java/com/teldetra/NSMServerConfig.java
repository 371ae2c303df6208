/*
 * Declares the server-side config spec in a "server" section with switches for ESS import and
 * operator-only actions. It exposes permission checks that combine those switches with the
 * player's permission level. Import checks nest: server-folder access also requires the global
 * import switch. The wand and diagram checks pass every player unless their admin requirement is
 * on.
 */
package com.teldetra;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NSMServerConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLE_ESS_IMPORT;
    private static final ModConfigSpec.BooleanValue ALLOW_CLIENT_SERVER_ESS_IMPORT;
    private static final ModConfigSpec.BooleanValue REQUIRE_ADMIN_SELECTION_WAND;
    private static final ModConfigSpec.BooleanValue REQUIRE_ADMIN_STRUCTURE_DIAGRAM_OPEN;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("server");
        // Defaults to true, so import works out of the box unless turned off.
        ENABLE_ESS_IMPORT = builder.comment("Whether ESS importing is enabled at all. Disabling this blocks both client-local and server-folder ESS imports.")
                .define("enableEssImport", true);
        // Defaults to false, so server-folder listing stays off unless an operator enables it.
        ALLOW_CLIENT_SERVER_ESS_IMPORT = builder.comment("Whether clients may list and import .ess files stored in the server expstrsch folder.")
                .define("allowClientServerEssImport", false);
        REQUIRE_ADMIN_SELECTION_WAND = builder.comment("Whether only operators may create or delete main selections with the selection wand.")
                .define("requireAdminSelectionWand", false);
        REQUIRE_ADMIN_STRUCTURE_DIAGRAM_OPEN = builder.comment("Whether only operators may open placed structure annotations.")
                .define("requireAdminStructureDiagramOpen", false);
        builder.pop();
        SPEC = builder.build();
    }

    private NSMServerConfig() {
    }

    public static boolean isEssImportEnabled() {
        return ENABLE_ESS_IMPORT.get();
    }

    /**
     * Both flags must be true. For example, enableEssImport=false yields false even with
     * allowClientServerEssImport=true.
     */
    public static boolean canReadServerEssFiles(ServerPlayer player) {
        return isEssImportEnabled() && ALLOW_CLIENT_SERVER_ESS_IMPORT.get();
    }

    /**
     * When the requirement is off this returns true without consulting the player; when it is on,
     * only operators pass.
     */
    public static boolean canUseSelectionWand(ServerPlayer player) {
        return !REQUIRE_ADMIN_SELECTION_WAND.get() || isAdmin(player);
    }

    public static boolean canOpenStructureDiagram(ServerPlayer player) {
        return !REQUIRE_ADMIN_STRUCTURE_DIAGRAM_OPEN.get() || isAdmin(player);
    }

    /**
     * Permission level 2 or higher counts as operator here.
     */
    private static boolean isAdmin(ServerPlayer player) {
        return player.hasPermissions(2);
    }

}
