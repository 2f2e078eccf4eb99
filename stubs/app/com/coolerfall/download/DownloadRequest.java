// Stands in for the outside download manager's download request, built with its nested Builder.
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

/** One download request: what to fetch, where to put it and how hard to try. Immutable. */
public final class DownloadRequest {

    /** Bit flags for the networks a download may use; none set allows every network. */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 1 << 1;

    final String url;
    final String destinationPath;
    final int retryCount;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    final Priority priority;
    final int allowedNetworkTypes;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        destinationPath = builder.destinationPath;
        retryCount = builder.retryCount;
        retryIntervalMillis = builder.retryIntervalMillis;
        progressIntervalMillis = builder.progressIntervalMillis;
        priority = builder.priority;
        allowedNetworkTypes = builder.allowedNetworkTypes;
    }

    /** Builder for a request. URL and destination path are required; the rest have defaults. */
    public static class Builder {
        private String url;
        private String destinationPath;
        private int retryCount = 0;
        private long retryIntervalMillis = 0L;
        private long progressIntervalMillis = 1000L;
        private Priority priority = Priority.NORMAL;
        private int allowedNetworkTypes = 0;

        /** The URL to download. */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** Extra attempts after the first failure. */
        public Builder retryTime(int retryCount) {
            if (retryCount < 0) throw new IllegalArgumentException("retry count < 0");
            this.retryCount = retryCount;
            return this;
        }

        /** Wait between a failed attempt and the next one. */
        public Builder retryInterval(long interval, TimeUnit unit) {
            if (interval < 0) throw new IllegalArgumentException("retry interval < 0");
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        /** How often progress is logged while bytes arrive; 0 turns progress logging off. */
        public Builder progressInterval(long interval, TimeUnit unit) {
            if (interval < 0) throw new IllegalArgumentException("progress interval < 0");
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        /** Queue priority. */
        public Builder priority(Priority priority) {
            if (priority == null) throw new IllegalArgumentException("priority is null");
            this.priority = priority;
            return this;
        }

        /** The networks the download may use: NETWORK_ flags or'ed together, 0 for any. */
        public Builder allowedNetworkTypes(int allowedNetworkTypes) {
            this.allowedNetworkTypes = allowedNetworkTypes;
            return this;
        }

        /** Destination file path. */
        public Builder destinationFilePath(String destinationPath) {
            this.destinationPath = destinationPath;
            return this;
        }

        /** Builds the request. */
        public DownloadRequest build() {
            if (url == null || url.isEmpty()) throw new IllegalStateException("no URL set");
            if (destinationPath == null || destinationPath.isEmpty())
                throw new IllegalStateException("no destination path set");
            return new DownloadRequest(this);
        }
    }
}
