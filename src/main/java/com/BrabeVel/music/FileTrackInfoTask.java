package com.BrabeVel.music;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the ID3 tag of a track's file, named by an absolute path or a URL such as "file:", and
 * hands it to the listener; null when the file has no tag or cannot be read.
 */
final class FileTrackInfoTask extends TrackInfoTask<String> {
    private final Id3TagListener listener;

    FileTrackInfoTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... paths) {
        String path = paths[0];
        try (InputStream in = path.startsWith("/")
                ? new FileInputStream(path) : new URL(path).openStream()) {
            return Id3TagInfo.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTagRead((Id3TagInfo) result);
    }
}
