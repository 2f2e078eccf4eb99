// Stands in for the outside download manager's download request (obfuscated as com.a.a.f),
// built with its nested builder f.a_2.
package com.a.a;

import java.util.concurrent.TimeUnit;

/** One download request: what to fetch, where to put it and how hard to try. Immutable. */
public final class f {

    final String url;
    final String destinationPath;
    final int retryCount;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    final m priority;
    final int maxRedirects;

    private f(a_2 builder) {
        url = builder.url;
        destinationPath = builder.destinationPath;
        retryCount = builder.retryCount;
        retryIntervalMillis = builder.retryIntervalMillis;
        progressIntervalMillis = builder.progressIntervalMillis;
        priority = builder.priority;
        maxRedirects = builder.maxRedirects;
    }

    /** Builder for a request. URL and destination path are required; the rest have defaults. */
    public static class a_2 {
        private String url;
        private String destinationPath;
        private int retryCount = 0;
        private long retryIntervalMillis = 0L;
        private long progressIntervalMillis = 1000L;
        private m priority = m.NORMAL;
        private int maxRedirects = 5;

        /** The URL to download. */
        public a_2 a(String url) {
            this.url = url;
            return this;
        }

        /** Extra attempts after the first failure. */
        public a_2 a(int retryCount) {
            if (retryCount < 0) throw new IllegalArgumentException("retry count < 0");
            this.retryCount = retryCount;
            return this;
        }

        /** Wait between a failed attempt and the next one. */
        public a_2 a(long interval, TimeUnit unit) {
            if (interval < 0) throw new IllegalArgumentException("retry interval < 0");
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        /** How often progress is logged while bytes arrive; 0 turns progress logging off. */
        public a_2 b(long interval, TimeUnit unit) {
            if (interval < 0) throw new IllegalArgumentException("progress interval < 0");
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        /** Queue priority. */
        public a_2 a(m priority) {
            if (priority == null) throw new IllegalArgumentException("priority is null");
            this.priority = priority;
            return this;
        }

        /** The most HTTP redirects followed for this request. */
        public a_2 b(int maxRedirects) {
            if (maxRedirects < 0) throw new IllegalArgumentException("max redirects < 0");
            this.maxRedirects = maxRedirects;
            return this;
        }

        /** Destination file path. */
        public a_2 b(String destinationPath) {
            this.destinationPath = destinationPath;
            return this;
        }

        /** Builds the request. */
        public f a() {
            if (url == null || url.isEmpty()) throw new IllegalStateException("no URL set");
            if (destinationPath == null || destinationPath.isEmpty())
                throw new IllegalStateException("no destination path set");
            return new f(this);
        }
    }
}
