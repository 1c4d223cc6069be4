/*
 * Holds one track's uri, text fields and type, and answers from the uri alone whether the track is
 * remote or an asset. The uri, title and description are set at construction, while album, artist
 * and year stay null until assigned. Equality covers uri, title, description and type, and the
 * hash uses the uri only. The item travels between components as a Parcel, written and read back
 * field by field in one fixed order.
 */
package com.BrabeVel.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri names an asset under the playlist's folder (no scheme), a file
 * ("file:" or an absolute path) or a remote URL ("http:" or "https:").
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO,
        LIVE_STREAM,
        AUDIO_BOOK;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type that a playlist's type entry names, such as "live_stream"; AUDIO for anything
         * else.
         */
        static TrackType fromName(String name) {
            // Matches constant names ignoring case, so "Live_Stream" and "live_stream" both give
            // LIVE_STREAM; a null name matches nothing and falls through to AUDIO.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * A single shared instance with blank uri, title and description, and album, artist and year
     * left null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAudioBook() {
        return trackType == TrackType.AUDIO_BOOK;
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        // A colon, which any scheme brings, or a leading slash rules out an asset: "intro.mp3" and
        // "music/intro.mp3" are assets, "/sdcard/intro.mp3" and "file:intro.mp3" are not.
        return uri != null && !uri.startsWith("/") && !uri.contains(":");
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * The uri without surrounding blanks; null gives "".
     */
    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Album, artist and year are left out, so items that differ only there are equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Built from the uri alone, which equals also compares, so equal items always hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the reads in CREATOR; the type goes as its constant name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow the write order; the type read last replaces the AUDIO placeholder, and
            // a name that is no constant makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.AUDIO);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
