/*
 * Runs background work on a shared cached pool of daemon threads, so a task that blocks or sleeps
 * does not hold up other tasks and the threads do not keep the process alive. Delayed work waits
 * on one scheduled thread, which only hands the task on to the pool.
 */
package net.duohuo.dhroid.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 后台线程池, 任务可以并发执行(如支付阻塞、sleep)。线程为守护线程。
 */
public class ThreadWorker {

    private static final ThreadFactory factory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadWorker");
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final ExecutorService pool = Executors.newCachedThreadPool(factory);

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(factory);

    public static Future<?> execute(Runnable task) {
        return pool.submit(task);
    }

    /**
     * 延时 delayMillis 毫秒后在线程池中执行
     */
    public static void execute(final Runnable task, long delayMillis) {
        // The single timer thread only submits to the pool, so a long task cannot delay the other
        // scheduled ones.
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                pool.execute(task);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
