package com.telrovia.CantoCanarioBelga.pajaro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress after each chunk and
 * stopping when the callback asks to.
 */
public final class Downloader {

    /**
     * Progress of one download. onProgress returns true to stop the download.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Writes url to file, creating its folders. Fails with an IOException on an HTTP status of 400
     * or more, or a content type in unacceptableMimeTypes. A download stopped by the callback, or
     * failed midway, leaves no file behind. callback may be null.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";", 2)[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            long chunkSize = 0;
            if (callback != null) {
                callback.setTotalBytes(contentLength(connection));
                chunkSize = callback.getChunkSize();
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (callback != null && progress - reported >= chunkSize) {
                        reported = progress;
                        stopped = callback.onProgress(progress);
                    }
                }
                // The last, partial chunk.
                if (!stopped && callback != null && progress > reported) {
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                // A partial file would pass for a finished download the next time.
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Content-Length, or -1 when unknown. */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header != null) {
            try {
                return Long.parseLong(header.trim());
            } catch (NumberFormatException ignored) {
                // unknown
            }
        }
        return -1;
    }
}
