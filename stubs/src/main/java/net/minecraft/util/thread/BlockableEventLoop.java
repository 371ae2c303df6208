// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): task queue drained by its owner.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) {
    }

    @Override
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs queued tasks, including ones queued meanwhile, until the queue is empty. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            task.run();
        }
    }

    public int getPendingTasksCount() {
        return pendingRunnables.size();
    }
}
