package com.BrabeVel.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track's audio (an asset
 * under the playlist's folder, a file or a remote URL) is recorded in the media store as that type,
 * copied into the shared folder for it and made the default for it. The outcome is broadcast as
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.BrabeVel.music.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.BrabeVel.music.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.BrabeVel.music.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.BrabeVel.music.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.BrabeVel.music.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String action = ACTION_ERROR;
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            uri = addToMediaStore(item, ringtoneType);
            try (InputStream in = openAudio(item, folder);
                    OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // a missing item, an unreadable source, a full disk or a refused setting; an entry
            // already made is dropped so that no empty sound is offered
            e.printStackTrace();
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the media store entry for a sound of the given type only, named after the last
     * segment of the item's uri, in the shared folder for that type. Example: asset "a.mp3" set
     * as alarm sound gives an entry for Alarms/a.mp3. The store then hands out the file to write.
     */
    private Uri addToMediaStore(AudioItem item, int ringtoneType) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        String soundDirectory = getSoundDirectory(ringtoneType);
        ContentValues values = new ContentValues();
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the store places the file under the folder and keeps its name unique
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundDirectory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            // older stores take the file's path; an entry left for it by an earlier call goes
            File directory = Environment.getExternalStoragePublicDirectory(soundDirectory);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            String path = new File(directory, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        return uri;
    }

    /**
     * Assets are opened by path under the playlist folder, as the screen opens them: folder
     * "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        if (item.isAsset()) {
            String path = folder != null && !"".equals(folder)
                    ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    private static String getSoundDirectory(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
}
