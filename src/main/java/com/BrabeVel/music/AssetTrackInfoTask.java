package com.BrabeVel.music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an opened asset and hands it to the listener; null when the asset has no
 * tag or cannot be read. The descriptor is closed with its stream.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final Id3TagListener listener;

    AssetTrackInfoTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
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
