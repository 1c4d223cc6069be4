package com.BrabeVel.music;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The fields of a track's ID3 tag that the track info shows.
 */
final class Id3TagInfo {
    String artist = "";
    String album = "";
    String year = "";
    /**
     * The tag's embedded picture (APIC) as stored, such as JPEG or PNG bytes; null when it has
     * none.
     */
    byte[] picture;

    /**
     * Reads the ID3v2 tag at the start of an MP3 stream. Null when the stream starts with no tag
     * or with one that cannot be read.
     */
    static Id3TagInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        // The size is a synchsafe integer, 7 bits a byte, without the header and an ID3v2.4
        // footer (flag 0x10).
        int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
        if ((header[5] & 0x10) != 0) {
            size += 10;
        }
        byte[] tag = Arrays.copyOf(header, header.length + size);
        data.readFully(tag, header.length, size);
        ID3v2 id3;
        try {
            id3 = ID3v2TagFactory.createTag(tag);
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
        Id3TagInfo info = new Id3TagInfo();
        info.artist = textOf(id3.getArtist());
        info.album = textOf(id3.getAlbum());
        String year = id3.getYear();
        if (year == null && id3 instanceof ID3v24Tag) {
            // ID3v2.4 keeps the year in the recording time (TDRC), such as "2021-05-01".
            year = ((ID3v24Tag) id3).getRecordingTime();
        }
        info.year = year != null && year.length() > 4 ? year.substring(0, 4) : textOf(year);
        info.picture = id3.getAlbumImage();
        return info;
    }

    private static String textOf(String frameText) {
        return frameText != null ? frameText : "";
    }
}
