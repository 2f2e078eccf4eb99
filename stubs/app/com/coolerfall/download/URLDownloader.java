// Stands in for the outside download manager's HTTP downloader: fetches one request with
// HttpURLConnection into a temp file and moves it into place.
package com.coolerfall.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads requests over HTTP(S), following redirects by hand and retrying on failure. */
public class URLDownloader {

    private static final String TAG = "Downloader";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_REDIRECTS = 5;

    /** Returns a new downloader. */
    public static URLDownloader create() {
        return new URLDownloader();
    }

    /**
     * Downloads request.url to request.destinationPath, trying once plus request.retryCount more
     * times with request.retryIntervalMillis between attempts. On success the file is complete at
     * the destination; on failure nothing is written there and the last error is thrown.
     *
     * @throws InterruptedException if the thread is interrupted; no further attempts are made
     */
    void download(DownloadRequest request) throws IOException, InterruptedException {
        IOException lastError = null;
        for (int attempt = 0; attempt <= request.retryCount; attempt++) {
            if (attempt > 0) Thread.sleep(request.retryIntervalMillis);
            try {
                downloadOnce(request);
                return;
            } catch (InterruptedIOException e) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                lastError = e; // a timeout: worth another try
            } catch (IOException e) {
                lastError = e;
            }
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        }
        throw lastError;
    }

    /** One attempt: writes to a temp file beside the destination, renames it in at the end. */
    private void downloadOnce(DownloadRequest request) throws IOException {
        File destination = new File(request.destinationPath);
        File folder = destination.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory())
            throw new IOException("cannot create folder " + folder);

        HttpURLConnection connection = open(request);
        File temp = null;
        try {
            temp = File.createTempFile(destination.getName() + ".part-", ".tmp", folder);
            long expected = expectedLength(connection);
            long received;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    received = copy(request, in, out, expected);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (expected >= 0 && received != expected)
                throw new IOException("body ended after " + received + " of " + expected + " bytes");
            if (!temp.renameTo(destination)) {
                destination.delete();
                if (!temp.renameTo(destination))
                    throw new IOException("cannot move " + temp + " to " + destination);
            }
            temp = null;
        } finally {
            connection.disconnect();
            if (temp != null) temp.delete();
        }
    }

    /** Connects, following at most MAX_REDIRECTS redirects; returns a 2xx connection. */
    private HttpURLConnection open(DownloadRequest request) throws IOException {
        URL url = new URL(request.url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) return connection;

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null)
                throw new IOException("HTTP " + code + " for " + url);
            if (redirects >= MAX_REDIRECTS)
                throw new IOException("more than " + MAX_REDIRECTS + " redirects for " + request.url);
            url = new URL(url, location);
        }
    }

    /** The body length announced by the server, or -1 if unknown or the body is re-encoded. */
    private static long expectedLength(HttpURLConnection connection) {
        String encoding = connection.getContentEncoding();
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) return -1;
        String length = connection.getHeaderField("Content-Length");
        if (length == null) return -1;
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Copies the body, logging progress every request.progressIntervalMillis. */
    private static long copy(DownloadRequest request, InputStream in, OutputStream out, long expected)
            throws IOException {
        byte[] buffer = new byte[8192];
        long received = 0;
        long lastLog = System.currentTimeMillis();
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("download interrupted");
            out.write(buffer, 0, count);
            received += count;
            long now = System.currentTimeMillis();
            if (request.progressIntervalMillis > 0 && now - lastLog >= request.progressIntervalMillis) {
                lastLog = now;
                Log.d(TAG, request.url + ": " + received + (expected >= 0 ? " of " + expected : "")
                        + " bytes");
            }
        }
        return received;
    }
}
