// Stands in for the outside download manager (obfuscated as com.a.a.e), built with its nested
// builder e.a_2: queues requests on a fixed thread pool, higher priority first.
package com.a.a;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs download requests on a fixed pool of threads. */
public class e {

    private static final String TAG = "DownloadManager";

    private final Context context; // application context only; kept for parity, not needed here
    private final k downloader;
    private final ThreadPoolExecutor pool;
    private final AtomicInteger nextId = new AtomicInteger(1);

    private e(a_2 builder) {
        context = builder.context == null ? null : builder.context.getApplicationContext();
        downloader = builder.downloader;
        pool = new ThreadPoolExecutor(builder.threads, builder.threads, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new DaemonThreads());
    }

    /** Queues a request and returns its id (1, 2, 3, ...). Fails once released. */
    public int a(f request) {
        if (pool.isShutdown()) throw new IllegalStateException("download manager released");
        int id = nextId.getAndIncrement();
        pool.execute(new Task(id, request));
        return id;
    }

    /** Releases the manager: drops queued requests and interrupts running ones. */
    public void a() {
        pool.shutdownNow();
    }

    /** One queued request; orders by priority (high first), then by id (queue order). */
    private final class Task implements Runnable, Comparable<Task> {
        final int id;
        final f request;

        Task(int id, f request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public void run() {
            try {
                downloader.download(request);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (IOException ex) {
                Log.w(TAG, "download " + id + " of " + request.url + " failed: " + ex);
            }
        }

        @Override
        public int compareTo(Task other) {
            if (request.priority != other.request.priority)
                return other.request.priority.ordinal() - request.priority.ordinal();
            return Integer.compare(id, other.id);
        }
    }

    /** Pool threads are daemons, so a forgotten release never keeps a process alive. */
    private static final class DaemonThreads implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "downloader-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }

    /** Builder for the manager. Context is optional; the pool size defaults to 1. */
    public static class a_2 {
        private Context context;
        private k downloader;
        private int threads = 1;

        /** The context; only its application context is kept. */
        public a_2 a(Context context) {
            this.context = context;
            return this;
        }

        /** The HTTP downloader to use. */
        public a_2 a(k downloader) {
            this.downloader = downloader;
            return this;
        }

        /** Thread-pool size. */
        public a_2 a(int threads) {
            if (threads < 1) throw new IllegalArgumentException("pool size < 1");
            this.threads = threads;
            return this;
        }

        /** Builds the manager. */
        public e a() {
            if (downloader == null) downloader = k.e();
            return new e(this);
        }
    }
}
