package com.BrabeVel.music;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page "/7.html" on the stream's
 * host and port, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
final class TrackInfoLoader {
    /** Error code: the status page could not be read. */
    static final int ERROR_READ = -1;
    /** Error code: the page holds no status line. */
    static final int ERROR_FORMAT = -3;

    /**
     * Receives one lookup's result: the stream info, or the stream's uri with an error code.
     */
    interface Callback {
        void onError(String uri, int statusCode);

        void onTrackInfo(StreamInfo info);
    }

    private TrackInfoLoader() {
    }

    /**
     * The status of the stream at streamUri; null when its page holds no status line.
     */
    static StreamInfo load(String streamUri) throws IOException {
        URLConnection connection = new URL(new URL(streamUri), "/7.html").openConnection();
        // The server sends the page to a browser and the stream itself to other clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // AsyncTasks run one at a time, so a silent server must not hold the others back.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The page is a few hundred bytes; at most 8 KB is read.
        byte[] page = new byte[8192];
        int length = 0;
        try (InputStream in = connection.getInputStream()) {
            int count;
            while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
                length += count;
            }
        }
        return parse(new String(page, 0, length, StandardCharsets.UTF_8));
    }

    private static StreamInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
