// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the launcher, playing the game and its loader for one player.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mods once per process, opens the game folder's world (made on first start) with one
 * player, then takes one command a line. Tests drive the same object with {@link #execute}.
 */
public final class Main {
    /**
     * Plays both sides of the game in one headless process, driven by text commands, unlike the
     * game's launcher, which reads command-line options and opens a window; only the first
     * argument, the game folder, is read.
     */
    private static final List<ModContainer> MODS = new ArrayList<>();

    public final Minecraft minecraft;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private int mouseX;
    private int mouseY;

    public static void main(String[] args) throws IOException {
        Main game = new Main(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Ready. Commands: see the README. quit ends.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            if (!line.isBlank()) {
                try {
                    game.execute(line.trim());
                } catch (RuntimeException exception) {
                    System.out.println("[error] " + exception);
                }
            }
        }
    }

    public Main(Path gameDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        minecraft = new Minecraft(gameDir);
        if (MODS.isEmpty()) {
            loadMods();
        }
        Path worldDir = gameDir.resolve("world");
        server = new MinecraftServer(worldDir);
        for (ModContainer mod : MODS) {
            mod.loadServerConfigs(worldDir);
            mod.loadClientConfigs();
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, server.overworld(), profile);
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        NetworkRegistry.clientExecutor = minecraft;
        NetworkRegistry.clientPlayer = () -> minecraft.player;
        NetworkRegistry.serverPlayer = () -> player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        turn();
    }

    /**
     * As the loader does: each classpath root holding a mods.toml is searched for classes annotated
     * @Mod, and each is constructed with the mod bus and its container; then the mod bus fires
     * registration.
     */
    private static void loadMods() throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader loader = Main.class.getClassLoader();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            String root = toml.toString().substring(0, toml.toString().length() - "META-INF/neoforge.mods.toml".length());
            // Mod classes are found by searching class bytes for the annotation's descriptor, and
            // only the first public constructor is called, unlike the loader, which reads the mod
            // list and class metadata.
            for (String className : annotatedClasses(root)) {
                try {
                    Class<?> modClass = Class.forName(className, false, loader);
                    ModContainer container = new ModContainer(modClass.getAnnotation(net.neoforged.fml.common.Mod.class).value());
                    MODS.add(container);
                    Constructor<?> constructor = modClass.getConstructors()[0];
                    Object[] arguments = new Object[constructor.getParameterCount()];
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = constructor.getParameterTypes()[i] == IEventBus.class ? modBus : container;
                    }
                    constructor.newInstance(arguments);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Failed to construct mod " + className, exception);
                }
            }
        }
        // Only these four events are fired on the mod bus, unlike the loader, which also fires
        // setup and other startup events and a registration event for every registry.
        modBus.post(new RegisterEvent(Registries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /**
     * The classes under a classpath root (folder or jar) whose bytes name the @Mod annotation.
     */
    private static List<String> annotatedClasses(String root) throws IOException {
        List<String> names = new ArrayList<>();
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        if (root.startsWith("jar:")) {
            try (JarFile jar = new JarFile(root.substring("jar:file:".length(), root.length() - 2))) {
                for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (indexOf(in.readAllBytes(), marker) >= 0) {
                            names.add(entry.getName().replace('/', '.').replace(".class", ""));
                        }
                    }
                }
            }
            return names;
        }
        Path base = Path.of(java.net.URI.create(root));
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                if (indexOf(Files.readAllBytes(file), marker) >= 0) {
                    String relative = base.relativize(file).toString();
                    names.add(relative.substring(0, relative.length() - 6).replace(java.io.File.separatorChar, '.'));
                }
            }
        }
        return names;
    }

    private static int indexOf(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * One command, then each side's turn, so queued work runs as the game loops would run it.
     */
    public void execute(String line) throws IOException {
        String[] a = line.split("\\s+");
        ServerLevel level = player.serverLevel();
        switch (a[0]) {
            case "setblock" -> level.setBlock(pos(a, 1), parseState(a[4]), 3);
            case "insert" -> {
                Container container = (Container) level.getBlockEntity(pos(a, 1));
                ItemStack stack = new ItemStack(item(a[4]), Integer.parseInt(a[5]));
                for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
                    if (container.getItem(slot).isEmpty()) {
                        container.setItem(slot, stack);
                        stack = ItemStack.EMPTY;
                    }
                }
            }
            case "give" -> player.getInventory().add(new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "slot" -> player.getInventory().selected = Integer.parseInt(a[1]);
            case "offhand" -> {
                ItemStack main = player.getMainHandItem();
                player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
                player.setItemInHand(InteractionHand.OFF_HAND, main);
            }
            case "sneak" -> {
                player.setShiftKeyDown(a[1].equals("on"));
                minecraft.player.setShiftKeyDown(a[1].equals("on"));
            }
            case "creative" -> player.getAbilities().instabuild = a[1].equals("on");
            case "op" -> player.setPermissionLevel(a[1].equals("on") ? 4 : 0);
            case "dimension" -> changeDimension(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[1])));
            case "useon" -> useOn(level, pos(a, 1));
            case "use" -> {
                var result = player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND);
                player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
            }
            case "attack" -> attack(level, pos(a, 1));
            case "click" -> screen(a).mouseClicked(mouseX, mouseY, Integer.parseInt(a[3]));
            case "release" -> screen(a).mouseReleased(mouseX, mouseY, Integer.parseInt(a[3]));
            case "drag" -> screen(a).mouseDragged(mouseX, mouseY, Integer.parseInt(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
            case "scroll" -> screen(a).mouseScrolled(mouseX, mouseY, 0.0, Double.parseDouble(a[3]));
            case "key" -> minecraft.screen.keyPressed(Integer.parseInt(a[1]), 0, 0);
            case "type" -> line.substring(5).chars().forEach(c -> minecraft.screen.charTyped((char) c, 0));
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                    turn();
                    minecraft.tick();
                }
            }
            case "render" -> minecraft.renderFrame(mouseX, mouseY);
            case "screenshot" -> {
                try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                    image.writeToFile(Path.of(a[1]));
                }
                System.out.println("[screenshot] " + Path.of(a[1]).toAbsolutePath());
            }
            case "tabs" -> tabs();
            case "close" -> {
                if (minecraft.screen != null) {
                    minecraft.screen.onClose();
                }
            }
            default -> System.out.println("[error] unknown command: " + a[0]);
        }
        turn();
    }

    /**
     * A mouse command first moves the pointer and renders a frame, so the screen knows what lies
     * under it.
     */
    private Screen screen(String[] a) {
        mouseX = Integer.parseInt(a[1]);
        mouseY = Integer.parseInt(a[2]);
        minecraft.renderFrame(mouseX, mouseY);
        return minecraft.screen;
    }

    /**
     * Runs the work each side has queued until none is left, and sends the server's copy of the
     * inventory to the client, as the game's sync does.
     */
    private void turn() {
        // Both sides' queues run here in turns, at most 16 rounds, instead of on their own threads
        // as in the game, where the server keeps its own thread and tick rate.
        for (int round = 0; round < 16 && (server.getPendingTasksCount() > 0 || minecraft.getPendingTasksCount() > 0); round++) {
            server.runAllTasks();
            minecraft.runAllTasks();
        }
        // Every slot is copied to the client directly, where the game sends inventory packets.
        Inventory source = player.getInventory();
        Inventory target = minecraft.player.getInventory();
        for (int slot = 0; slot < source.getContainerSize(); slot++) {
            target.setItem(slot, source.getItem(slot).copy());
        }
        target.selected = source.selected;
        minecraft.player.setItemInHand(InteractionHand.OFF_HAND, player.getOffhandItem().copy());
    }

    /**
     * Right-click on a block's top face: the block's own use first (skipped while sneaking with an
     * item), then the held item's useOn.
     */
    private void useOn(ServerLevel level, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack held = player.getMainHandItem();
        InteractionResult result = InteractionResult.PASS;
        // BlockState.useItemOn, which the game tries before useWithoutItem, is never called, and
        // only the main hand counts for the sneak check, where the game looks at both hands.
        if (!player.isShiftKeyDown() || held.isEmpty()) {
            result = level.getBlockState(pos).useWithoutItem(level, player, hit);
        }
        if (!result.consumesAction() && !held.isEmpty()) {
            held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    /**
     * Left-click: unless a listener cancels it, the block breaks and, outside creative, drops
     * what its loot table names.
     */
    private void attack(ServerLevel level, BlockPos pos) throws IOException {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        BlockState state = level.getBlockState(pos);
        if (event.isCanceled() || state.isAir()) {
            return;
        }
        // The block breaks on the first left click, where the game in survival breaks it only once
        // mining progress is complete.
        level.removeBlock(pos, false);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(
                "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json")) {
            if (in == null || player.getAbilities().instabuild) {
                return;
            }
            // Drops go straight into the inventory rather than being spawned in the world, and
            // loot table conditions, functions and counts are not applied: every entry of every
            // pool is given once.
            JsonObject table = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    player.getInventory().add(new ItemStack(item(entry.getAsJsonObject().get("name").getAsString())));
                }
            }
        }
    }

    /**
     * The creative inventory: each tab's id, title and icon, then the items its displayItems gives
     * for the player's operator flag.
     */
    private void tabs() {
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(player.hasPermissions(2)));
            System.out.println("[tab] " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + " \"" + tab.getDisplayName().getString()
                    + "\" icon " + tab.getIconItem().getItem() + ": "
                    + String.join(", ", tab.getDisplayItems().stream().map(ItemStack::toString).toList()));
        }
    }

    private void changeDimension(ResourceKey<Level> to) {
        ResourceKey<Level> from = player.level().dimension();
        player.setLevel(server.getLevel(to));
        minecraft.level = new ClientLevel(to);
        minecraft.player.setLevel(minecraft.level);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to));
    }

    private static BlockPos pos(String[] a, int start) {
        return new BlockPos(Integer.parseInt(a[start]), Integer.parseInt(a[start + 1]), Integer.parseInt(a[start + 2]));
    }

    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * "minecraft:oak_stairs[facing=east]": the block's default state with the listed properties.
     */
    private static BlockState parseState(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(open < 0 ? text : text.substring(0, open)));
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] keyValue = pair.split("=", 2);
                state = withValue(state, block.getStateDefinition().getProperty(keyValue[0]), keyValue[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow());
    }
}
