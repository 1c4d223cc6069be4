/*
 * Shows a playlist of audio tracks with player controls and keeps the list, the controls,
 * AudioService and AudioCacheService in step. The playlist is built straight from resource arrays,
 * or, when Playlist.isExpandable says so, it comes from Audio587137_PlaylistManager, which loads,
 * expands and saves it and answers through PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop saves, unbinds and unregisters them; the two
 * connection callbacks hand the list to the player, apply any pending auto-play and start
 * CacheSyncTask. Row clicks and context menu entries drive playback, downloads, sharing, a track
 * info dialog and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are held. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the local and the service's playlist.
 */
package com.BrabeVel.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the listener for its own buttons, for row clicks and for row context menus;
 * refreshPlaylistAdapter passes this object to AudioPlaylistAdapter as all three.
 */
public class Audio587137 extends AndromoActivity implements View.OnClickListener,
        AudioPlaylistAdapter.OnItemClickListener, AudioPlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // toolbar color, set by onToolbarSwatchReady
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved as StatusText, restored in onCreate, and
     * compared with the no_track string to decide whether updatePlayerUi may replace the title
     * with the service's track title.
     */
    private String statusText;

    //////////////////////////////////////////////////////////////////////////
    // Audio Service Data
    //////////////////////////////////////////////////////////////////////////
    private AudioService audioService;
    /**
     * Registered in onStart only while null and set back to null in onStop after unregistering, so
     * the field doubles as the flag saying whether a registration is active.
     */
    private AudioServiceReceiver audioServiceReceiver;

    //////////////////////////////////////////////////////////////////////////
    // Cache Service Data
    //////////////////////////////////////////////////////////////////////////
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Like audioServiceReceiver, each of these is non-null exactly while it is registered with
     * localBroadcastManager, which the first onStart and every later one share.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; its loop checks
     * isCancelled between rows, so a cancel stops it after the current row.
     */
    private CacheSyncTask cacheSyncTask;

    // track info dialog; restored after re-creating this class
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2's ScrollView; onSaveInstanceState reads it from the view and
     * onPrepareDialog scrolls back to it once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts that onPrepareDialog puts into dialog 2; a null or empty value hides that row's
     * heading, separator line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The embedded picture of the tag shown in dialog 2, or null. It is not saved with the other
     * fields: a picture can outgrow the saved state.
     */
    byte[] trackInfoArtwork;
    /**
     * The item whose details dialog 3 is fetching. It is saved as a parcelable, and a restored
     * non-null value makes onCreate treat the track info as still active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup in progress for dialog 3; dialog 3's cancel and onDestroy cancel it, and
     * showTrackInfo and clearTrackInfo drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml: a live stream whose uri equals this value skips the URL lookup. volatile
     * makes a write from another thread visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable, saved with the instance state; it decides whether onStop
     * saves the list through the manager and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service exist;
     * onServiceConnected and refreshPlaylistAdapter consume it and set it back to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance across a configuration change and
     * cleared in every onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh entry, or null while the menu is not built or when refreshNeeded
     * removed it; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner asked for before the menu existed; onCreateOptionsMenu shows it and the
     * value survives re-creation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists, whose
     * content can be rebuilt from the manager.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is up. Its OK button and cancel clear it, onPrepareDialog fills the
     * dialog only while it is set, and onCreate passes a max age of 0 to loadPlaylist when it was
     * saved as true.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist. onServiceConnected may swap it for the service's own object when the
     * two match, so later index and mode changes then act on the service's list directly.
     */
    private Playlist playlist;

    private AudioCacheApi pendingCacheTask;

    /**
     * These views are found lazily by the setters; onStop nulls seekBar and trackTitleView so the
     * next updatePlayerUi looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of this class in the activity_000_classes array, or -1 when absent; used for the share
     * text that falls back to this screen's navigation title.
     */
    int activityIndex = -1;

    // index of the selected track and request code while a permission
    // request is pending
    private int pendingRequestCode = -1;
    /**
     * -1 in either field means no request is pending; every path that carries out, refuses or
     * cancels a request resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast created on first use and reused, so showToast changes the text of the same toast
     * instead of building a new one for each message.
     */
    private Toast toast = null;

    // colors of the player controls and of the inactive mode indicators
    private int normalColor = Color.WHITE ^ 0x20000000;
    /**
     * Color.WHITE is 0xFFFFFFFF, so XOR with 0x20000000 clears one alpha bit and gives 0xDFFFFFFF,
     * white with alpha 223 of 255. applyThemeColors overwrites both values.
     */
    private int inactiveColor = Color.WHITE ^ 0x20000000;

    /**
     * serviceBinding stops onStart from issuing a second bindService while one is in flight.
     * onStop unbinds and clears both flags once a bind was issued, completed or not.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //////////////////////////////////////////////////////////////////////////
    // Context menu options
    //////////////////////////////////////////////////////////////////////////
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows the share entry as an always-visible action with its
     * icon; when false the entry is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink: each tick shows or hides the current time view according to this flag,
     * then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    // track to play once the service is bound
    private int autoPlayTrackIndex = -1;

    //////////////////////////////////////////////////////////////////////////
    // Audio Service Binding
    //////////////////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // get() may return null, so audioService can still be null after this line; each
            // branch below checks it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the sync below so the controls reflect the service even when no playlist
            // has been built yet.
            updatePlayerUi();
            // A service already paused on this screen's list starts the blinking time right away,
            // as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // sync playlist to service state
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds an equal list, its object replaces the local
                    // one so both share one current index; startIndex 0 and setAutoStart(false)
                    // keep this connection from starting playback on its own.
                    if (playlist.matches(audioPlaylist)) {
                        // these playlists match
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // refresh the adapter view
                        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen's list is handed
                    // over, again without auto-start.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The AutoPlayTrack index from the launching intent wins over autoPlayPending.
                // Example: AutoPlayTrack 2 plays the third row here. Both requests are cleared so
                // a later reconnection does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // pass saved settings to the indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    //////////////////////////////////////////////////////////////////////////
    // Cache Service Binding
    //////////////////////////////////////////////////////////////////////////
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            // Lets onStart skip a second bind and tells onStop that an unbind is due.
            cacheServiceBound = true;

            // switch the service to the shared cache file
            // No cache loaded: load this file. A cache with no file name: load this file with the
            // second argument true. A cache under another file: save and close it, then load this
            // one. A cache already on this file is kept as it is.
            String cacheFileName = "audio_cache.dat";
            // Example: a cache open under "other.dat" is saved and closed, then audio_cache.dat is
            // loaded with false; a cache already open under audio_cache.dat is left alone.
            if (audioCacheService.currentCache != null) {
                if (!cacheFileName.equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                        audioCacheService.setCurrentFile(cacheFileName, true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFilename);
                        audioCacheService.closeCache(audioCacheService.currentFilename);
                        audioCacheService.setCurrentFile(cacheFileName, false);
                    }
                }
            } else {
                audioCacheService.setCurrentFile(cacheFileName, false);
            }

            // merge this activity's own cache file into it
            // This screen's own cache file. AudioCacheLoader merges it into the active cache and
            // deletes it. The step is skipped once isNotFound reports it done, and when it is itself
            // the active file, so it is never merged into itself.
            String mergeFileName = "Audio587137_cache.dat";
            if (!AudioCacheService.isNotFound(audioCacheService, mergeFileName)
                    && !mergeFileName.equals(audioCacheService.currentFilename)) {
                // The loader is started through the cache service's context and gets the file name
                // and a merge-and-delete flag as extras.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.BrabeVel.music.extra.FILENAME", mergeFileName);
                intent.putExtra("com.BrabeVel.music.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // bring the items' cache status in line
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the activity's fields through this reference, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio587137.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag so the next onStart binds again, and drops pendingCacheTask along
            // with the lost binding.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been found change nothing, not even the phase.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Example: starting from false, the first tick hides the time and the second shows
                // it, so each state lasts one interval of the blink task.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text; it reposts itself every 1000 ms only while the service
     * reports playing, so a pause or stop ends the loop after one more pass.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one row. A title gets any present album, artist and year in
     * parentheses, separated by commas; audio books add the uri after a space; with no title the
     * uri alone is used. Example: title Song, album Live, artist Band and no year gives "Song
     * (Live, Band)", which is then passed to listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // append album, artist and year, whichever are present,
                // as a suffix in parentheses
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // title is non-empty in this branch, so the conditional always adds the space
                // before the uri.
                if (item.isAudioBook()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The text goes in as the argument of the listening_to string resource, also when it is
        // empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Carries out a ringtone (1), notification (2) or alarm (3) request once external storage
     * write permission is held, asking for it first when it is not. The code and row are kept in
     * fields because the answer arrives later in onRequestPermissionsResult or through the
     * rationale dialog.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // save request parameters in fields, in case the activity reloads
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog explains first; OK sends the
            // real request with pendingRequestCode, while Cancel or back clears both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmPermission =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio587137.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                                break;

                            // Cancel and any button other than OK drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelPermission =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    confirmPermission, cancelPermission);
                return;
            }
            // No rationale needed: the system prompt appears directly, and
            // onRequestPermissionsResult later reads pendingTrackIndex to finish the work.
            ActivityCompat.requestPermissions(this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
            return;
        }

        // permission already granted
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // clear the temporaries
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing expireMillis as the maximum
     * age. onCreate and onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0 while
     * track info is shown or pending. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expireMillis) {
        Intent i = new Intent(
                "com.BrabeVel.music.Audio587137.PlaylistManager.action.LOAD", null,
                this, Audio587137_PlaylistManager.class);
        i.putExtra("com.BrabeVel.music.PlaylistManager.extra.FILENAME",
                "Audio587137_playlist.json");
        i.putExtra("com.BrabeVel.music.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        startService(i);
    }

    /**
     * Fills dialog 2's fields for a stream item. With stream info the title gains the current song
     * after a blank line, and the stream text lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line; without it only the item title shows. Artist, album and
     * year are emptied so their rows hide.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and song Tune give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a stream lookup's result. The task and pending item are dropped at once; the rest
     * is posted so it runs on the main thread, where it closes dialog 3, refills the fields from
     * scratch and opens dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 entirely, so the next showDialog(3) creates
                    // it again.
                    removeDialog(3);
                    // Clearing first also nulls trackInfoArtwork, so stream info shows no picture
                    // and loadArtworkForTrackInfo hides the view.
                    clearTrackInfo();
                    fillTrackInfo(item, info);
                    loadArtworkForTrackInfo();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends a lookup before its result fills dialog 2: drops the task, the pending item and the
     * scroll offset, and clears every trackInfo* field.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoArtwork = null;
    }

    /**
     * Closes a row's context menu still open when a result comes, so no second lookup starts from
     * it while dialog 2 shows.
     */
    void lockPopupMenu() {
        closeContextMenu();
    }

    /**
     * Shows trackInfoArtwork in dialog 2's artwork view, or hides the view when there is no
     * picture or the bytes are no image. Posted, so it runs once showDialog(2) has made the view.
     */
    void loadArtworkForTrackInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // trackInfoView stays null until dialog 2 has been created once; until then
                // nothing is shown.
                ImageView artworkView = trackInfoView != null
                        ? trackInfoView.findViewById(R.id.artwork) : null;
                if (artworkView != null) {
                    // decodeByteArray returns null for bytes that are no image, which leads to the
                    // view being hidden.
                    Bitmap artwork = trackInfoArtwork != null ? BitmapFactory.decodeByteArray(
                            trackInfoArtwork, 0, trackInfoArtwork.length) : null;
                    artworkView.setImageBitmap(artwork);
                    artworkView.setVisibility(artwork != null ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive color, SHUFFLE keeps the icon and
     * uses the normal color, and any other mode resets the icon with the inactive color and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback mode to the local list and to the service's list, updates the button,
     * stores the mode name under PLAYLIST_MODE and shows the message if one is given. The local
     * list is shuffled first so the service can take over that same order and both play in one
     * sequence.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // reuse this playlist's shuffle order when it fits the service's playlist
                boolean orderCopied = false;
                // Example: a 10-entry local shuffle order is copied to a 10-track service list or
                // to one with no items, but a 9-track service list shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList, so a later shuffle of one list does not reorder the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning; getShuffleMode reads the stored value
                // back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * normal color, ALL_TRACKS the plain icon in the normal color, and any other mode the plain
     * icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the button and stores the name
     * under REPEAT_MODE, where getRepeatMode and onPrepareOptionsMenu read it. The repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog. The click listener tells the buttons apart by
     * BUTTON_POSITIVE and BUTTON_NEGATIVE, and the cancel listener handles back or a tap outside.
     */
    private void showConfirmDialog(String messageText,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // confirm/cancel dialog; both buttons report to the same listener
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause replaces play only when isActive is true and the service plays this screen's list; in
     * every other case play is shown. Buttons missing so far are looked up again here.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean audioServiceActive = false;
        if (isActive && isPlayingCurrentPlaylist()) {
            audioServiceActive = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServiceActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServiceActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for it; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A non-null uri that differs from lastBadHtml; a null uri yields false, which sends a live
     * stream straight to the empty stream result.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system screen that lets this
     * package write settings, under request code 50; onActivityResult then continues the ringtone
     * request from the saved fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // save request parameters in fields, in case the activity reloads
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmPermission =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.BrabeVel.music"));
                    // The result comes back to onActivityResult with code 50 whatever the user
                    // chose there.
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelPermission =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
            confirmPermission, cancelPermission);
    }

    /**
     * Gives the service a newly loaded list while keeping its current track. If the local list is
     * the service's object or equal to it field by field, the new list goes over as it is.
     * Otherwise the service list must match the new one, and the new list's current index is set
     * to the row holding the service's current item. A service with no list simply receives the
     * new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                boolean samePlaylist = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.sourceKey, playlist.sourceKey)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.sourceTag, playlist.sourceTag)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.playbackMode, playlist.playbackMode)
                                || !ObjectUtils.equal(servicePlaylist.sourceSet, playlist.sourceSet)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.dynamicSource, playlist.dynamicSource)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A loaded list that is not the one the service plays leaves the service
                    // untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is still the
                    // service's current item.
                    int index = servicePlaylist.getCurrentItemIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist,
                        // first by equality, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Example: equality fails because a row's title changed, but its uri
                            // matches the playing uri ignoring case at row 3, so index 3 is used.
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so when the item is found nowhere the new list
                    // keeps the index it was loaded with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentItemIndex(index);
                    }
                }
                // The new list takes the service's playback state, which savePlaybackState later
                // stores as playerState.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String textMessage) {
        if (textMessage != null && textMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(textMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means no content color was supplied: the toolbar theme's text color is used when the
     * theme attribute is set, otherwise normalColor keeps its value. The controls and time texts
     * take the normal color, while the shuffle and repeat buttons start in the inactive color
     * until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = color;
        }
        // Without a toolbar theme the inactive color equals the normal color; with one, ThemeUtils
        // derives it from the normal color.
        inactiveColor = normalColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * The checks run in order: external storage mounted,
     * a playlist, a valid index, not a live stream, and telephony for the ringtone type. The work
     * is then left to SetRingtoneService, which reports through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound file; the message names the requested
                    // type through getRingtoneTypeName.
                    if (audioItem.trackType.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.BrabeVel.music.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.BrabeVel.music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.BrabeVel.music.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, message,
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row: the local index moves, the list goes to the service without
     * auto-start, and a play intent carries the track index. If the service is not bound yet the
     * intent is also used to bind, and the controls refresh from onServiceConnected. Without an
     * adapter item or a service nothing happens beyond moving the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentItemIndex(trackIndex);
        }

        AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The adapter's own list decides whether the row exists; a null item ends the method.
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        if (audioItem != null && audioService != null) {
            // refresh service list and start playback
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // turn off the automatic playback from setPlaylist
            audioService.setAutoStart(false);

            // force the immediate start of playback
            Intent startIntent = new Intent(
                    audioService.getActionPlay(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.BrabeVel.music.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // With the cached title view gone, updatePlayerUi finds it again and replaces the
            // title with the new track's.
            trackTitleView = null;
            // serviceBinding makes onStart skip its own bind while this one is in flight.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Label for a RingtoneManager type; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
            throws IllegalArgumentException {

        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A builder with the
     * fixed id and the stored modes becomes the manager's current playlist, the intent carries the
     * four array ids and the JSON file name with save-after-expanding set, and the refresh spinner
     * starts. PLAYLIST_EXPANDED or ERROR ends it.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.BrabeVel.music.Audio587137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587137_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio587137/playlist_1026022_872899_587137";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The builder's playlist is handed over through a static setter, not through the intent,
        // before the service is started.
        Audio587137_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra(
                "com.BrabeVel.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587137_track_files);
        i.putExtra(
            "com.BrabeVel.music.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio587137_track_titles);
        i.putExtra(
            "com.BrabeVel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio587137_track_descriptions);
        i.putExtra(
            "com.BrabeVel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio587137_track_types);
        i.putExtra(
                "com.BrabeVel.music.PlaylistManager.extra.FILENAME",
                "Audio587137_playlist.json");
        i.putExtra("com.BrabeVel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives it the new list, scrolls to the saved row, and
     * handles auto-play once the list and the service both exist. Auto-play starts only when the
     * service is stopped, or paused on another list, so a track already playing is not cut off.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, playlist));
        } else {
            AudioPlaylistAdapter adapter = (AudioPlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; without a saved value the list scrolls to
            // row 0.
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatched = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on this same list keeps its track; a service paused on
                // another list switches to the requested row.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // one-shot: clear the setting so it doesn't
                // try restarting whenever the playlist is loaded
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatched = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in this named preferences file, apart from the getPreferences file that
     * holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BrabeVel.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws on an unknown name instead of
     * returning null, so the fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatModeValue();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.PlaybackMode mode = null;
        if (prefs != null) {
            String playModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(playModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the list's state name and its current index in the
     * activity's private preferences. Nothing is saved without a layout manager, and the list
     * values only when a playlist exists.
     */
    private void savePlaybackState() {
        // save the first item in the list
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, and is stored as 0 so the restore
            // scroll gets a valid position.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.state.name());

                        int manualIndex = playlist.getCurrentItemIndex();
                        editor.putInt("currentTrack",
                            manualIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this screen's; it gates the service broadcasts, the
     * seek bar and the prev, next and play-pause buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the permission is granted at install time, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item known the refresh_progress layout replaces its icon; otherwise
     * progressPending keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the controls from the service. While it plays this screen's list the seek bar is
     * enabled, its max set to the duration, position and times filled in, the one-second updates
     * started when playing, and a listener attached that seeks on user drags. Otherwise everything
     * is zeroed, the title reads no_track, blinking stops and the rows redraw.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // the title must match the playing track
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress,
                                boolean fromUser) {
                            // fromUser is false for the setProgress calls of the update loop, so
                            // only drags seek; a drag while another list plays just moves the time
                            // text.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {}
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops the blinking and leaves the time text visible.
            stopProgressUpdates();

            // no playback state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager through the static setter and asks it to write the
     * JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.BrabeVel.music.Audio587137.PlaylistManager.action.SAVE", null,
                this, Audio587137_PlaylistManager.class);
        i.putExtra("com.BrabeVel.music.PlaylistManager.extra.FILENAME",
                "Audio587137_playlist.json");
        Audio587137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The running flag keeps a second start from posting a second tick loop on the blink task's
     * handler.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.tickRunnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Acts only once the time view exists; it removes the pending tick, marks the task stopped and
     * makes the time visible again.
     */
    private void stopProgressUpdates() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.handler.removeCallbacks(blinkTask.tickRunnable);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // called when a playlist item row is clicked on by the user
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
     * row with no item gets a generic header and no info entry; invalid rows get no entries at
     * all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names without the package prefix; onCreate searches the same array to find
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results from the write settings screen opened by
        // requestWriteSettingsPermission()
        if (requestCode == 50) {
            // Code 50 returns from the system write settings screen: with the permission now held
            // the saved request continues into the storage permission step, otherwise it is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(
                        pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the list and a play intent for the list's current index, or 0 without a list;
     * pause and stop go straight to the service. Prev and next go to the service when it plays
     * this list, otherwise they move the local index and redraw the rows. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            // main audio controls
            if (id == R.id.play) {
                if (audioService != null) {
                    // refresh service list and start playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getActionPlay(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.BrabeVel.music.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentItemIndex() : 0);
                    startIntent.putExtra("com.BrabeVel.music.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionPrev(), null,
                            this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.setSkipPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getActionNext(), null,
                            this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position given in onCreateItemContextMenu; -1 goes to the superclass.
     * Groups 1 to 3 check write settings first, then storage permission, carrying their code and
     * row through both steps.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info opens progress dialog 3, whose onPrepareDialog starts the lookup for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // An empty text falls back to listening_to with this screen's
                            // navigation title.
                            String contentText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to,
                                    NavigationTitles.getTitle(this, activityIndex)) : nowPlayingText;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Download and play: a PendingIntent that starts AudioService with the row, list id,
            // manager prefix, optional title and a load intent for the saved list is handed to the
            // download as its autoplay intent. Only remote files that are not live streams
            // qualify.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.trackType.isLiveStream()) {
                        // Distinct request codes keep PendingIntents apart whose intents differ
                        // only in extras, since extras are not part of the match the system uses
                        // to reuse one.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.BrabeVel.music.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.BrabeVel.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BrabeVel.music.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.BrabeVel.music.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.BrabeVel.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio587137_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BrabeVel.music.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio587137_PlaylistManager.createLoadIntent(this,
                                "Audio587137_playlist.json");
                        playIntent.putExtra("com.BrabeVel.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is started directly; otherwise
                        // a DOWNLOAD intent starts the service with the same uri and the autoplay
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.BrabeVel.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BrabeVel.music.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.BrabeVel.music.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.BrabeVel.music.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.BrabeVel.music.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.BrabeVel.music.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.BrabeVel.music.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            case 13:
                // cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                            // Only a QUEUED or DOWNLOADING entry is cancelled; the cancel intent
                            // also carries a timestamp and the current cache file name.
                            CacheItem.CacheState status = audioCacheService.currentCache.getStatus(uri);
                            if (status == CacheItem.CacheState.QUEUED
                                    || status == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.BrabeVel.music.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.BrabeVel.music.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.BrabeVel.music.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.BrabeVel.music.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop below, act only on the row the service is playing from this list;
            // startIndex and auto-start are reset first so the command does not restart playback.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItemIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItemIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    // For the row now playing the player seeks to 0; for any other row only the
                    // cache's stored position for the uri drops to 0. Rows redraw only when one of
                    // these happened.
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItemIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete uses the bound cache service directly, or starts it with a DELETE intent for
            // the uri.
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.BrabeVel.music.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.BrabeVel.music.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires buttons and list, finds activityIndex, restores dialog and
     * refresh state, then obtains the playlist: from the manager when expandable, straight from
     * the resource arrays otherwise, and not at all while the manager is already loading or
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587137_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's position in the parent class list
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Example: a package com.BrabeVel.music and an array entry Audio587137 give the full
            // name com.BrabeVel.music.Audio587137, which matches this class at that entry's index.
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // A saved pending lookup counts as an active info dialog, which makes loadPlaylist
            // below use a max age of 0.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoArtwork = savedInstanceState.getByteArray("TrackInfoArtwork");
            if (showingTrackInfo) {
                // dialog 2 comes back with the saved state; its picture is shown once it exists
                loadArtworkForTrackInfo();
            }
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent; -1 when absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the manager is busy its broadcast will deliver the list, so no request is made; a
        // fresh start then only recomputes the refresh flags and shows the spinner if it is
        // expanding.
        if (!Audio587137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // build the playlist from the resource arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio587137/playlist_1026022_872899_587137";
                builder.sourceType = Playlist.Builder.SourceType.ARRAYS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio587137_track_files),
                        resources.getStringArray(R.array.Audio587137_track_titles),
                        resources.getStringArray(R.array.Audio587137_track_descriptions),
                        resources.getStringArray(R.array.Audio587137_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // audioService is still null in a new instance, so auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio587137_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects theme-derived colors until onToolbarSwatchReady supplies a content color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView and clears showingTrackInfo on OK or
     * cancel; dialog 3 is an indeterminate progress dialog whose cancel ends the lookup. Both get
     * their content in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel interrupts the running task and removes the dialog so the next
                        // request builds it again; without a task the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh entry stays only when refreshNeeded; a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result false hands the item to the superclass. The shuffle entries set it false after
     * acting, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so
                // refreshPlaylistAdapter can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                {
                    String nowPlayingText = "";
                    // Share prefers the service's track title, adding the uri for audio books,
                    // then the local current item, then this screen's title.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null &&
                                currentItem.isAudioBook()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText +
                                    currentItem.uri;
                        }
                    } else if (playlist != null &&
                            (playlist.getCurrentItemIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String contentText = nowPlayingText;
                    if (contentText.length() == 0) {
                        contentText = getString(R.string.listening_to,
                                NavigationTitles.getTitle(this, activityIndex));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                    startActivity(sendIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the first item in the list
        savePlaybackState();
        // A retained instance is marked only between onRetainCustomNonConfigurationInstance and
        // the next onPause.
        configurationChanging = false;
    }

    /**
     * Runs each time a dialog is shown. For 2 it fills title, artist, album, year, stream and
     * description, hiding every row whose text is empty; for 3 it starts the lookup that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistTextView = trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumTextView = trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearTextView = trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionTextView = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known and trackInfoScrollY can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the URL lookup unless their uri equals lastBadHtml; then dialog
                // 2 opens at once with no stream data.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(new AudioTrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // no extra track info is available
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // File and asset tasks both report the ID3 tag through this listener, and the
                // stream section stays empty.
                Id3TagListener metadataListener = new AudioTrackInfoLoadedListener(this, item);

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(metadataListener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // A screen re-created while its playlist still loads reads the default folder.
                        String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                        // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
                        // folder opens a.mp3 at the asset root.
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                    } catch (IOException e) {
                        // On failure the lookup is dropped and AudioTrackInfoFallbackRunnable is
                        // posted with the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AudioTrackInfoFallbackRunnable(this, item));
                        }
                    }
                    return;
                }

                // Anything that is neither a live stream nor an asset is read as a file by its
                // uri.
                FileTrackInfoTask task = new FileTrackInfoTask(metadataListener);
                trackInfoTask = task;
                task.execute(new String[] {
                    item.uri
                });
                return;
            }

            // No item to look up, so dialog 3 is removed on the next pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the shuffle option
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.PlaybackMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem mode = submenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        // check the repeat option
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    // default sits before OFF and falls into it, so any unknown mode checks the
                    // off entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = submenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses pendingTrackIndex saved before the prompt; a refusal or empty result does nothing, and
     * both pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String permissions[], int[] grantResults) {
        int trackIndex = pendingTrackIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable list is rebuilt when the manager last expanded it,
     * or reloaded with a 24-hour max age when it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus playlistStatus = Audio587137_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configurationChanging marks that this instance is handed over; onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps what onCreate needs to restore the info dialogs and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // trackInfoScrollY is written only while dialog 2 shows, so a restore otherwise reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        // The artwork bytes go into the bundle with the texts and come back in onCreate.
        savedInstanceState.putByteArray("TrackInfoArtwork", trackInfoArtwork);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or binding, binds the cache service unless bound,
     * registers each of the three local receivers once, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind uses a START intent with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.BrabeVel.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BrabeVel.music.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrabeVel.music.broadcast.STATE_CHANGED");
            filter.addAction("com.BrabeVel.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrabeVel.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrabeVel.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrabeVel.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrabeVel.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrabeVel.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds whatever is bound or binding, unregisters the receivers and drops cached
     * views so the next onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio587137_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding a connection still in flight also withdraws it, so no onServiceConnected
            // arrives for the stopped screen.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch color: the controls keep their background but still take
     * contentColorValue.
     */
    @Override
    protected void onToolbarSwatchReady(int colorValue, int contentColorValue) {
        if (colorValue != -1) {
            this.toolbarColor = colorValue;

            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColorValue);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.BrabeVel.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BrabeVel.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with the stored modes, pass it to
     * the service and redraw rows and indicators; LOADED also saves it and refreshes the controls,
     * EXPANDED ends the spinner. NOT_LOADED rebuilds the list from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // playlistWasChanged ends true when the service exists and has either no list or
                // one matching the old local list; the new list then replaces the service's
                // directly.
                boolean playlistWasChanged = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistWasChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playMode = getShuffleMode();
                Playlist loadedList =
                    Audio587137_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saving after a load writes the list back with the modes just applied.
                    savePlaylist();
                    if (playlistWasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // build the list from arrays and save it
                expandPlaylist();

            } else if ("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean playlistWasChanged = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistWasChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playMode = getShuffleMode();
                Playlist loadedList =
                    Audio587137_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (playlistWasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.BrabeVel.music.Audio587137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra(
                        "com.BrabeVel.music.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // ERROR_EXPANDING ends the spinner; load and save errors change nothing on
                    // screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service plays this screen's list. STATE_CHANGED updates
     * title, buttons, blink and seek bar per state and redraws rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.BrabeVel.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BrabeVel.music.extra.STATE");
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears a real title to empty but leaves no_track as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    // Paused starts the blinking time, which Preparing, Stopped and Playing all
                    // stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.BrabeVel.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BrabeVel.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.BrabeVel.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.BrabeVel.music.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A stopped service's text is blanked unless the title already reads no_track;
                    // an empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when one is
            // given.
            if (!"com.BrabeVel.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BrabeVel.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BrabeVel.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache status of the playlist items in line with the
    // downloaded files and the service's playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's fields through it on the worker
         * thread.
         */
        Audio587137 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as available, since the files only need to exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean wifiConnected = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistMatched) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another list playing, AudioItem.empty() is the current item and
                        // playlistMatched is false, so no row gets a playing state.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Both uris are normalized and compared ignoring case, so the same
                                // track written differently still counts as current.
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items start downloading only while Wi-Fi is connected,
                                // and only remote files that are not live streams.
                                if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
                                    // start pending downloads
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatched || !isCurrent)) {
                                    // Example: a row left PLAYING while another list now plays
                                    // becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (playlistMatched && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its status; continue moves to the next row.
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object resultObject) {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task skips the redraw.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
