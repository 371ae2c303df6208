// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): event loop that may be re-entered.
package net.minecraft.util.thread;

public abstract class ReentrantBlockableEventLoop<R extends Runnable> extends BlockableEventLoop<R> {
    protected ReentrantBlockableEventLoop(String name) {
        super(name);
    }
}
