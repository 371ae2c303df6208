// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client singleton with its task queue, screen and frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft extends ReentrantBlockableEventLoop<Runnable> {
    /**
     * This is fixed to false here, while the real flag is true on macOS.
     */
    public static final boolean ON_OSX = false;
    private static final int WIDTH = 960;
    private static final int HEIGHT = 540;
    private static Minecraft instance;
    public final Font font = new Font();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private final Window window = new Window(WIDTH, HEIGHT);
    private final RenderTarget mainRenderTarget = new TextureTarget(WIDTH, HEIGHT, true, ON_OSX);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private RenderBuffers renderBuffers = new RenderBuffers(new MultiBufferSource.BufferSource());

    // stand-in only shape
    public Minecraft(Path gameDir) {
        super("Client");
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Given null, this leaves no screen even when there is no level, while the real class opens
     * the title screen.
     */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            // This passes the raw 960 by 540 window size, as at GUI scale 1, while the real class
            // passes the scaled size.
            newScreen.init(this, WIDTH, HEIGHT);
        }
        System.out.println("[screen] " + (newScreen == null ? "none" : newScreen.getClass().getSimpleName()));
    }

    /**
     * This only runs queued tasks and ticks the screen, while the real tick also updates the
     * level, the player and input.
     */
    public void tick() {
        runAllTasks();
        if (screen != null) {
            screen.tick();
        }
    }

    // stand-in only: draws one frame into the main render target
    public void renderFrame(int mouseX, int mouseY) {
        mainRenderTarget.bindWrite(true);
        mainRenderTarget.clear(ON_OSX);
        if (level != null && player != null) {
            PoseStack poseStack = new PoseStack();
            Camera camera = new Camera(player.getEyePosition());
            for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_LEVEL}) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, camera));
            }
            renderBuffers.bufferSource().endBatch();
        }
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
            screen.render(graphics, mouseX, mouseY, 0.0F);
            graphics.flush();
        }
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    // stand-in only
    public void setRenderBuffers(RenderBuffers renderBuffers) {
        this.renderBuffers = renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }
}
