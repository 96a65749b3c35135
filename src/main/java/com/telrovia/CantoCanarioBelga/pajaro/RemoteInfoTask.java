package com.telrovia.CantoCanarioBelga.pajaro;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream server's 7.html status page in the background and hands the parsed
 * StreamStats, or the failure, to a RemoteTrackInfoCallback on the main thread.
 */
final class RemoteInfoTask extends TrackInfoTask<String, StreamStats> {

    private static final int TIMEOUT_MILLIS = 5000;

    private final RemoteTrackInfoCallback callback;

    RemoteInfoTask(RemoteTrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when the page cannot be fetched or parsed.
     */
    @Override
    protected StreamStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers answer 7.html with the audio stream itself unless the client
            // looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String body = readBody(connection.getInputStream());
            return parse(connection.getHeaderField("icy-name"), body);
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats != null) {
            callback.onStreamStats(stats);
        } else {
            callback.onError();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1)) {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
        }
        return body.toString();
    }

    /**
     * Parses "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
     * inside the page's tags. Returns null when fewer than the six numbers are there, and throws
     * NumberFormatException when one of them is not a number.
     */
    private static StreamStats parse(String serverName, String body) {
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself contain commas, so it is kept in one piece.
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int currentListeners = Integer.parseInt(fields[0].trim());
        int status = Integer.parseInt(fields[1].trim());
        int peakListeners = Integer.parseInt(fields[2].trim());
        int maxListeners = Integer.parseInt(fields[3].trim());
        int uniqueListeners = Integer.parseInt(fields[4].trim());
        int bitrate = Integer.parseInt(fields[5].trim());
        return new StreamStats(serverName, status, currentListeners, uniqueListeners,
                peakListeners, maxListeners, bitrate);
    }
}
