// Stands in for the outside download manager, built with its nested Builder: queues requests on a
// fixed thread pool, higher priority first.
package com.coolerfall.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs download requests on a fixed pool of threads. */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private final Context context; // application context only, to see which network is active
    private final URLDownloader downloader;
    private final ThreadPoolExecutor pool;
    private final AtomicInteger nextId = new AtomicInteger(1);

    private DownloadManager(Builder builder) {
        context = builder.context == null ? null : builder.context.getApplicationContext();
        downloader = builder.downloader;
        pool = new ThreadPoolExecutor(builder.threads, builder.threads, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new DaemonThreads());
    }

    /** Queues a request and returns its id (1, 2, 3, ...). Fails once released. */
    public int add(DownloadRequest request) {
        if (pool.isShutdown()) throw new IllegalStateException("download manager released");
        int id = nextId.getAndIncrement();
        pool.execute(new Task(id, request));
        return id;
    }

    /** Releases the manager: drops queued requests and interrupts running ones. */
    public void release() {
        pool.shutdownNow();
    }

    /** One queued request; orders by priority (high first), then by id (queue order). */
    private final class Task implements Runnable, Comparable<Task> {
        final int id;
        final DownloadRequest request;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public void run() {
            if (!networkAllowed(request)) {
                Log.w(TAG, "download " + id + " of " + request.url + " skipped: network type not allowed");
                return;
            }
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

    /** Whether the active network is one of the request's allowed types (0 allows any). */
    private boolean networkAllowed(DownloadRequest request) {
        if (request.allowedNetworkTypes == 0) return true;
        NetworkInfo active = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (active == null) return false;
        int type = active.getType() == ConnectivityManager.TYPE_WIFI ? DownloadRequest.NETWORK_WIFI
                : active.getType() == ConnectivityManager.TYPE_MOBILE ? DownloadRequest.NETWORK_MOBILE : 0;
        return (request.allowedNetworkTypes & type) != 0;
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
    public static class Builder {
        private Context context;
        private URLDownloader downloader;
        private int threads = 1;

        /** The context; only its application context is kept. */
        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /** The HTTP downloader to use. */
        public Builder downloader(URLDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /** Thread-pool size. */
        public Builder threadPoolSize(int threads) {
            if (threads < 1) throw new IllegalArgumentException("pool size < 1");
            this.threads = threads;
            return this;
        }

        /** Builds the manager. */
        public DownloadManager build() {
            if (downloader == null) downloader = URLDownloader.create();
            return new DownloadManager(this);
        }
    }
}
