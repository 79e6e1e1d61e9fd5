package garvorio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the engine's background work on a shared thread pool.
 */
public class TaskExecutor {
    private static TaskExecutor instance;

    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EngineTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /** Runs the task with the given thread priority (Thread.MIN_PRIORITY..MAX_PRIORITY). */
    public void execute(Runnable task, int priority) {
        submit(task, priority);
    }

    public Future<?> submit(final Runnable task, final int priority) {
        return pool.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(priority);
                task.run();
            }
        });
    }
}
