/*
 * Hands out the executor factory used across the process, read through getFactory and initially
 * set to a built-in default. The default factory builds a pool with one thread and an unbounded
 * queue. Its thread exits after 60 idle seconds and is recreated on the next task, and callers get
 * a wrapper that cannot be reconfigured.
 */
package app.executor;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {
    private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();
    /**
     * Volatile, so a thread calling getFactory sees the latest assignment without locking.
     */
    private static volatile ExecutorFactory factory = defaultFactory;

    private static class DefaultExecutorFactory implements ExecutorFactory {
        @Override
        public ExecutorService newExecutorService(ThreadFactory threadFactory, ExecutorConfig config) {
            // One thread gives tasks submitted to a returned service first-in, first-out
            // execution.
            return this.createPool(1, threadFactory, config);
        }

        @SuppressLint({"ThreadPoolCreation"})
        public ExecutorService createPool(int threads, ThreadFactory threadFactory, ExecutorConfig config) {
            ThreadPoolExecutor poolRef = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
            // Without this, core threads never time out and the idle thread would live for the
            // whole process.
            poolRef.allowCoreThreadTimeOut(true);
            // The wrapper hides ThreadPoolExecutor setters such as pool size from callers.
            return Executors.unconfigurableExecutorService(poolRef);
        }
    }

    public static ExecutorFactory getFactory() {
        return factory;
    }

}
