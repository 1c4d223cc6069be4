/*
 * Runs an Android service that keeps one current audio cache map, starts helper services to
 * download, save, load and update cache data, and reports results through local broadcasts.
 * Commands arrive either as start intents handled in onStartCommand or as direct calls through the
 * AudioCacheApi methods. Downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, and downloads tagged with another cache file go to AudioCacheUpdater. Four
 * inner receivers, registered in onCreate and unregistered in onDestroy, take those helpers'
 * broadcasts and update the current map, the pending-download set and the active-download counter.
 * Unsaved work is tracked by comparing lastChangeTime with lastSaveTime, and a save starts when
 * the active-download count drops to zero and on destroy.
 */
package com.BrabeVel.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a bound service, handing clients this instance through LocalBinder, and as a
 * started service driven by the ACTION_ intents; all of its state lives in this instance except
 * the static cache registry.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * onStartCommand does no work for this action; the call only returns START_NOT_STICKY.
     */
    public static final String ACTION_START =
            "com.BrabeVel.music.AudioCache.action.START";
    /**
     * Saves the current map under EXTRA_FILENAME, or under currentFilename when that extra is
     * missing or empty; EXTRA_ONLY_IF_CHANGED skips the save when no change is newer than the last
     * completed save.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.BrabeVel.music.AudioCache.action.SAVE_CACHE";
    /**
     * Loads EXTRA_FILENAME, with the same fallback to currentFilename; loadFile ignores a name
     * whose load is already running.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.BrabeVel.music.AudioCache.action.LOAD_CACHE";
    /**
     * Matched in onStartCommand but, like ACTION_START, starts no work there.
     */
    public static final String ACTION_SET_ITEM =
            "com.BrabeVel.music.AudioCache.action.SET_ITEM";
    /**
     * Reads the URI from EXTRA_FROM_URI plus EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT, then hands them to startDownload.
     */
    public static final String ACTION_DOWNLOAD =
            "com.BrabeVel.music.AudioCache.action.DOWNLOAD";
    /**
     * Passes EXTRA_FROM_URI to deleteItem, which removes the downloaded file but keeps the item in
     * the map.
     */
    public static final String ACTION_DELETE =
            "com.BrabeVel.music.AudioCache.action.DELETE";

    /**
     * Shared prefix of every extra key below, so the intents exchanged with the helper services
     * use the same key names.
     */
    private static final String EXTRA = "com.BrabeVel.music.extra.";

    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA + "ONLY_IF_CHANGED";
    /**
     * Key for the remote URI in download and delete intents and in the DOWNLOADING, DOWNLOADED,
     * DELETED and ALREADY_IN_CACHE broadcasts.
     */
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    /**
     * Key for the local destination path, paired with EXTRA_FROM_URI in those broadcasts and in
     * the downloader intent.
     */
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    public static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    public static final String EXTRA_STATUS = EXTRA + "STATUS";
    public static final String EXTRA_FILE = EXTRA + "FILE";
    /**
     * Bytes received so far and the expected total, read from downloader progress broadcasts with
     * 0 as the default when absent.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            EXTRA + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    /**
     * Package-private keys shared with the helper services; EXTRA_AUDIO_CACHE_FILENAME tags a
     * download with the cache file that was current when it started.
     */
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    public static final String EXTRA_KEY = EXTRA + "KEY";
    public static final String EXTRA_PATH = EXTRA + "PATH";
    /**
     * When true on a loader broadcast, loaderReceiver treats the file as one to merge into the
     * current map and then delete, instead of a normal load.
     */
    static final String EXTRA_MERGE_AND_DELETE = EXTRA + "MERGE_AND_DELETE";

    /**
     * Prefix of the broadcasts this service sends to its own listeners through
     * LocalBroadcastManager.
     */
    private static final String BROADCAST =
            "com.BrabeVel.music.AudioCache.broadcast.";

    public static final String BROADCAST_LOADED = BROADCAST + "LOADED";
    public static final String BROADCAST_SAVED = BROADCAST + "SAVED";
    public static final String BROADCAST_DOWNLOADING =
            BROADCAST + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            BROADCAST + "DOWNLOADED";
    /**
     * Sent by statusCallback for each item status change, with the enum name in EXTRA_STATUS and
     * the item key in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            BROADCAST + "STATUS_CHANGE";
    public static final String BROADCAST_DELETED =
            BROADCAST + "DELETED";
    public static final String BROADCAST_CANCELLED =
            BROADCAST + "CANCELLED";
    public static final String BROADCAST_ERROR =
            BROADCAST + "ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            BROADCAST + "ALREADY_IN_CACHE";

    /**
     * Broadcast names that saverReceiver is registered for in onCreate.
     */
    private static final String AUDIOCACHESAVER =
            "com.BrabeVel.music.AudioCacheSaver.";
    public static final String BROADCAST_AUDIOCACHESAVED =
            AUDIOCACHESAVER + "broadcast." + "SAVED";
    public static final String BROADCAST_AUDIOCACHECANCELLED =
            AUDIOCACHESAVER + "broadcast." + "CANCELLED";
    public static final String BROADCAST_AUDIOCACHEERROR =
            AUDIOCACHESAVER + "broadcast." + "ERROR";

    /**
     * The action names the request sent to AudioCacheUpdater for a download tagged with another
     * cache file; the three broadcasts are what updaterReceiver is registered for.
     */
    private static final String AUDIOCACHEUPDATER =
            "com.BrabeVel.music.AudioCacheUpdater.";
    private static final String ACTION_AUDIOCACHEUPDATERSETDOWNLOADED =
            AUDIOCACHEUPDATER + "action." + "SET_DOWNLOADED";
    private static final String BROADCAST_AUDIOCACHEUPDATERSAVED =
            AUDIOCACHEUPDATER + "broadcast." + "SAVED";
    private static final String BROADCAST_AUDIOCACHEUPDATERCANCELLED =
            AUDIOCACHEUPDATER + "broadcast." + "CANCELLED";
    private static final String BROADCAST_AUDIOCACHEUPDATERERROR =
            AUDIOCACHEUPDATER + "broadcast." + "ERROR";

    /**
     * Broadcast names loaderReceiver is registered for, including a separate FILE_NOT_FOUND
     * result.
     */
    private static final String AUDIOCACHELOADER =
            "com.BrabeVel.music.AudioCacheLoader.";
    private static final String BROADCAST_AUDIOCACHELOADERLOADED =
            AUDIOCACHELOADER + "broadcast." + "LOADED";
    private static final String BROADCAST_AUDIOCACHELOADERCANCELLED =
            AUDIOCACHELOADER + "broadcast." + "CANCELLED";
    private static final String BROADCAST_AUDIOCACHELOADERERROR =
            AUDIOCACHELOADER + "broadcast." + "ERROR";
    private static final String BROADCAST_AUDIOCACHELOADERFILENOTFOUND =
            AUDIOCACHELOADER + "broadcast." + "FILE_NOT_FOUND";

    /**
     * Broadcast names downloaderReceiver is registered for: start, progress, and the three ends of
     * a download (done, cancelled, error).
     */
    private static final String FILEDOWNLOADER =
            "com.BrabeVel.music.FileDownloader.";
    private static final String BROADCAST_FILEDOWNLOADERDOWNLOADED =
            FILEDOWNLOADER + "broadcast." + "DOWNLOADED";
    private static final String BROADCAST_FILEDOWNLOADERDOWNLOADING =
            FILEDOWNLOADER + "broadcast." + "DOWNLOADING";
    private static final String BROADCAST_FILEDOWNLOADERPROGRESS =
            FILEDOWNLOADER + "broadcast." + "PROGRESS";
    private static final String BROADCAST_FILEDOWNLOADERCANCELLED =
            FILEDOWNLOADER + "broadcast." + "CANCELLED";
    private static final String BROADCAST_FILEDOWNLOADERERROR =
            FILEDOWNLOADER + "broadcast." + "ERROR";

    /**
     * Static map from cache file name to cache map, created lazily by registerCache as a
     * ConcurrentHashMap; being static it outlives any one service instance, and onDestroy leaves
     * its entries in place.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Count of FileDownloader runs started by startDownload and not yet ended; the end handlers
     * decrement it, clamp it at 0 and leave the foreground once it reaches 0.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Name of the save in flight, or empty when none; startSave ignores a request for the same
     * name, and saverReceiver only acts on results for this name.
     */
    private String savingFilename;
    /**
     * Millisecond stamp of the last item status change or finished load; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Millisecond stamp of the last SAVED result that matched savingFilename.
     */
    private long lastSaveTime;
    /**
     * URIs whose downloads this service tracks; it is null rather than empty, since each removal
     * nulls the set once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to; empty means none, and then startSave and
     * registerCache ignore it.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight; loadFile will not start a second load of the same name while it
     * is set.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * When non-empty, saverReceiver loads this file once the running save ends with any of its
     * three results, then clears it.
     */
    private String pendingLoadFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts, so deletions the map reports become
     * BROADCAST_DELETED or an error carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener cacheListener =
            new AudioCacheMap.DeleteListener(){
                @Override
                public void onDeleted(String filepath, String path,
                              boolean success){
                    // Report the result of a file deletion.
                    if(success)
                        broadcastDeleted(filepath, path);
                    else{
                        // The failed path is formatted into the user-visible string resource.
                        broadcastErrorMessage(filepath, getString
                                (R.string.unable_to_delete_file,
                                        path));
                    }
                }
            };

    /**
     * Created at construction so the field is usable before onCreate; onCreate replaces it only if
     * it is null or the shared EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheListener);

    /**
     * Optional extra listener; statusCallback forwards each change to it after sending the
     * broadcast, when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Installed as statusListener on each map the service makes current, so status changes those
     * maps report arrive here.
     */
    private AudioCacheApi.StatusListener statusCallback =
            new AudioCacheApi.StatusListener(){
                @Override
                public void onStatusChanged(String filepath, CacheItem.CacheState status){
                    // Stamping the change time is what lets hasUnsavedChanges, and so
                    // saveIfChanged, see that the map differs from the last save.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILE, filepath);
                    broadcastManager.sendBroadcast(intent);

                    if(statusListener != null)
                        statusListener.onStatusChanged(filepath, status);
                }
            };

    /**
     * A new LocalBinder around this instance is returned on each bind, letting local clients call
     * the AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent){
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Must be set first: the receivers below register with it and statusCallback broadcasts
        // through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The network check and the cache directory need the app's context.
        NetworkChecker.context = getApplicationContext();
        // The application context is stored, not the service, so these static fields stay valid
        // after this instance is destroyed.
        AudioCacheMap.context = getApplicationContext();

        ///////////////////
        // Notifications //
        ///////////////////

        this.notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); the id audio_cache must
        // match the one the builder uses in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel nc =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden from the lock screen, with no badge, lights or vibration; the
            // only notification posted on this channel is the download one.
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            this.notificationManager.createNotificationChannel(nc);
        }

        ////////////
        // Caches //
        ////////////

        // Create a new cache?
        if(this.currentCache == null ||
                AudioCacheMap.EMPTY == this.currentCache)
            this.currentCache = new AudioCacheMap(cacheListener);
        // Needed even when the field-initialised map is kept, since that initialiser attaches only
        // cacheListener and not statusCallback.
        this.currentCache.statusListener = statusCallback;

        /////////////////////
        // Broadcast filters //
        /////////////////////

        // FileDownloader
        if(this.downloaderReceiver == null){
            // Registers downloaderReceiver for all five FileDownloader broadcasts.
            IntentFilter intentFilter = new IntentFilter
                    (BROADCAST_FILEDOWNLOADERDOWNLOADED);
            intentFilter.addAction(BROADCAST_FILEDOWNLOADERDOWNLOADING);
            intentFilter.addAction(BROADCAST_FILEDOWNLOADERPROGRESS);
            intentFilter.addAction(BROADCAST_FILEDOWNLOADERCANCELLED);
            intentFilter.addAction(BROADCAST_FILEDOWNLOADERERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null){
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver,
                        intentFilter);
            }
        }

        // AudioCacheSaver
        if(this.saverReceiver == null){
            // Registers saverReceiver for the three save results and marks no save in flight.
            IntentFilter intentFilter = new IntentFilter
                    (BROADCAST_AUDIOCACHESAVED);
            intentFilter.addAction(BROADCAST_AUDIOCACHECANCELLED);
            intentFilter.addAction(BROADCAST_AUDIOCACHEERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null){
                this.broadcastManager.registerReceiver(
                        this.saverReceiver,
                        intentFilter);
                this.savingFilename = "";
            }
        }

        // AudioCacheLoader
        if(this.loaderReceiver == null){
            // Registers loaderReceiver for the four load results and marks no load in flight.
            IntentFilter intentFilter = new IntentFilter
                    (BROADCAST_AUDIOCACHELOADERLOADED);
            intentFilter.addAction(BROADCAST_AUDIOCACHELOADERFILENOTFOUND);
            intentFilter.addAction(BROADCAST_AUDIOCACHELOADERCANCELLED);
            intentFilter.addAction(BROADCAST_AUDIOCACHELOADERERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null){
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver,
                        intentFilter);
                this.loadingFilename = "";
            }
        }

        // AudioCacheUpdater
        if(this.updaterReceiver == null){
            // Registers updaterReceiver for the three AudioCacheUpdater results.
            IntentFilter intentFilter = new IntentFilter
                    (BROADCAST_AUDIOCACHEUPDATERSAVED);
            intentFilter.addAction(BROADCAST_AUDIOCACHEUPDATERCANCELLED);
            intentFilter.addAction(BROADCAST_AUDIOCACHEUPDATERERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null){
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no helper result reaches the service while it shuts
     * down, then starts a final save if needed and detaches the map.
     */
    @Override
    public void onDestroy(){
        // Clean up listeners
        if(this.downloaderReceiver != null){
            this.broadcastManager.unregisterReceiver(
                    this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null){
            this.broadcastManager.unregisterReceiver(
                    this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if(this.loaderReceiver != null){
            this.broadcastManager.unregisterReceiver(
                    this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if(this.updaterReceiver != null){
            this.broadcastManager.unregisterReceiver(
                    this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before currentCache is cleared: startSave returns early on a null map, and it
        // puts the map into the static registry under currentFilename, where it survives this
        // instance.
        saveIfChanged();

        if(this.currentCache != null){
            // The map can stay reachable through the registry, so its listeners are removed to
            // stop it calling back into a destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;

        super.onDestroy();
    }

    /**
     * Only defers to the default behaviour; no cache data is released here.
     */
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Adds or replaces the map for a name, or removes the entry when cache is null; a null or
     * empty name is ignored. Example: registerCache("a", m) followed by registerCache("a", null)
     * leaves no entry for "a".
     */
    public static void registerCache(String filename,
                                      AudioCacheMap cache){
        if(filename == null || filename.length() <= 0) return;
        // Created on first use; ConcurrentHashMap accepts no null keys or values, and the checks
        // around this keep both out.
        if(cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if(cacheRegistry == null) return;
        if(cache != null){
            cacheRegistry.put(filename, cache);
        } else
            cacheRegistry.remove(filename);
    }

    /**
     * Name of the private SharedPreferences file that holds the per-file not-found flags.
     */
    private static final String SERVICE_DATA = "AudioCacheService";

    /**
     * Reads the flag stored under "notfound_" plus the name; an empty name or an unset flag yields
     * false.
     */
    static boolean isNotFound(Context context, String filename){
        boolean result = false;
        if(filename.length() > 0){
            SharedPreferences sp =
                    context.getSharedPreferences(SERVICE_DATA, Context.MODE_PRIVATE);
            if(sp != null)
                result = sp.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Sets that flag to true with apply(), which updates memory at once and writes to disk in the
     * background; nothing in this class sets it back to false.
     */
    private static void markNotFound(Context context, String filename){
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences sp =
                context.getSharedPreferences(SERVICE_DATA, Context.MODE_PRIVATE);
        if(sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Both are System.currentTimeMillis() stamps. Example: a change at 5000 after a save at 4000
     * gives true; equal stamps give false, as does a fresh service where both are still 0.
     */
    private boolean hasUnsavedChanges(){
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename only when hasUnsavedChanges is true; startSave
     * still drops the request when currentFilename is empty or a save of that name is running.
     */
    private void saveIfChanged(){
        if(hasUnsavedChanges()){
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Starts AudioCacheSaver for a name unless the name is null or empty, the map is null, or the
     * same name is already being saved.
     */
    private void startSave(String filename, AudioCacheMap cache){
        if(filename == null || filename.length() <= 0) return;
        if(cache == null) return;
        if(filename.equals(this.savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is first placed in the static
        // registry under that name.
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set before the service starts, so a repeat call with the same name returns early until
        // saverReceiver clears it.
        this.savingFilename = filename;
        // ContextCompat.startForegroundService uses startForegroundService on Android 8.0 and
        // later and plain startService below that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename){
        AudioCacheMap result = null;
        if(filename != null && filename.length() > 0 &&
                cacheRegistry != null)
            result = cacheRegistry.get(filename);
        return result;
    }

    /**
     * Builds one shared builder lazily and reuses it; startDownload and progress updates each
     * change only the text and, for progress, the bar before calling build(). setOnlyAlertOnce and
     * setOngoing keep repeated posts silent and stop the user dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(this.notificationBuilder == null){
            this.notificationBuilder = new NotificationCompat.Builder
                    (getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Dispatches on the intent action; the single return is START_NOT_STICKY, so the system does
     * not recreate the service after killing it unless new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        if(!action.equals(ACTION_START)){
            if(action.equals(ACTION_SAVE_CACHE)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty name falls back to currentFilename; if that is empty too,
                // startSave receives an empty or null name and does nothing.
                if((filename == null || filename.length() == 0)){
                    if(this.currentFilename != null && this.currentFilename.length() > 0)
                        filename = this.currentFilename;
                }

                boolean onlyIfChanged = intent
                        .getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // Without EXTRA_ONLY_IF_CHANGED the save always starts; with it set to true, only
                // when a change is newer than the last completed save.
                if(!onlyIfChanged || hasUnsavedChanges()){
                    saveCache(filename);
                }
            } else if(action.equals(ACTION_LOAD_CACHE)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Same fallback as for saves; loadFile then ignores a name that is still null or
                // empty.
                if((filename == null || filename.length() == 0)){
                    if(this.currentFilename != null && this.currentFilename.length() > 0)
                        filename = this.currentFilename;
                }

                loadFile(filename);
            } else if(!action.equals(ACTION_SET_ITEM)){
                if(action.equals(ACTION_DOWNLOAD)){
                    String uri = intent.getStringExtra
                            (EXTRA_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra
                            (EXTRA_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra
                            (EXTRA_AUTOPLAY, false);
                    // The PendingIntent is forwarded through the downloader and fired once the
                    // file arrives, when autoplay is true.
                    PendingIntent autoplayIntent = intent.getParcelableExtra
                            (EXTRA_AUTOPLAY_INTENT);
                    startDownload(uri, overwrite, autoplay, autoplayIntent);
                } else if(action.equals(ACTION_DELETE)){
                    // The item key for a delete also travels in EXTRA_FROM_URI.
                    deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Strips everything up to the last separator, looking for backslashes only when there is no
     * forward slash. Example: "/music/a/b.mp3" gives "b.mp3", "C:\x\y.ogg" gives "y.ogg", "song"
     * stays "song", and null gives an empty string.
     */
    private static String baseName(String path){
        if(path == null) return "";
        int slash = path.lastIndexOf('/');
        if(slash < 0)
            slash = path.lastIndexOf('\\');
        if(slash >= 0)
            path = path.substring(slash + 1);
        return path;
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already the load in flight;
     * loaderReceiver clears loadingFilename on a cancelled, not-found or error result for that
     * name and after a normal load of the current file.
     */
    final void loadFile(String filename){
        if(filename != null && filename.length() > 0){
            if(!filename.equals(this.loadingFilename)){
                Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                this.loadingFilename = filename;
                startService(intent);

                // A queued load for the same name is dropped, since that load is now running.
                if(filename.equals(this.pendingLoadFilename))
                    this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Sent after a completed load of the current file or after a merge, carrying the file name.
     */
    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE; the missing message is what
     * separates it from broadcastErrorMessage, which uses the same action.
     */
    final void broadcastGenericError(){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download under the same URI and path keys the downloader uses.
     */
    final void broadcastDownloaded(String from, String to){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastGenericError, but carrying the item key and a readable message.
     */
    final void broadcastErrorMessage(String uri, String message){
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, uri);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Always saves the current map, under whichever name is given; startSave then registers that
     * name to the current map.
     */
    final void saveCache(String filename){
        startSave(filename, this.currentCache);
    }

    /**
     * Leaves the file; its map stays registered, so a save already started still finds it.
     */
    final void closeCache(String filename){
        // Only a matching current name is cleared; currentCache stays as it is, so item calls
        // still act on the same map until another file becomes current.
        if(filename.equals(this.currentFilename)){
            this.currentFilename = "";
        }
    }

    /**
     * Makes a file current. With no registered map for the name, a fresh empty map is registered
     * and a load is started to fill it; with one, that map is adopted, given this service's
     * listeners and, if merge is set, filled from the previous current map.
     */
    final void setCurrentFile(String filename, boolean merge){
        AudioCacheMap cache = getCache(filename);
        if(cache == null){
            this.currentCache = new AudioCacheMap(this.cacheListener);
            this.currentCache.statusListener = this.statusCallback;
            // Registered before the load starts; an empty name is skipped both by registerCache
            // and by loadFile.
            registerCache(filename, this.currentCache);
            loadFile(filename);
        } else{
            cache.deleteListener = this.cacheListener;
            cache.statusListener = this.statusCallback;
            // Merge with cache in current map, if any.
            if(merge && this.currentCache != null && cache != this.currentCache){
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        this.currentFilename = filename;
    }

    /**
     * Sent when startDownload finds the item downloaded and its file still present, with the
     * existing path.
     */
    final void broadcastAlreadyInCache(String from, String to){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use and, being a set, holds a URI once however often it is
     * added.
     */
    private void addPendingDownload(String uri){
        if(this.pendingDownloads == null){
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or when no downloads are tracked.
     */
    final boolean isPendingDownload(String uri){
        return (this.pendingDownloads != null && uri != null &&
                this.pendingDownloads.contains(uri));
    }

    /**
     * Handles FileDownloader broadcasts. Each branch acts only when the download is tagged with
     * the current cache file or the current map holds the URI; the three end branches also settle
     * pendingDownloads and activeDownloads.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compares the cache file name carried by the broadcast with currentFilename;
            // startDownload puts currentFilename into the downloader intent under this key.
            boolean isCurrent = (audioCacheFilename != null &&
                    audioCacheFilename.equals(AudioCacheService.this.currentFilename));

            // DOWNLOADING
            if(BROADCAST_FILEDOWNLOADERDOWNLOADING.equals(action)){
                String from = intent.getStringExtra
                        (EXTRA_FROM_URI);

                // Only for the current cache or items it holds.

                if(from != null && from.length() > 0 &&
                        (isCurrent || AudioCacheService.this.currentCache.contains(from))){

                    // The item is marked DOWNLOADING and added to pendingDownloads; for a run
                    // started by startDownload the URI is already there and the set ignores the
                    // repeat.
                    String to = intent.getStringExtra
                            (EXTRA_TO_PATH);

                    // Mark downloading
                    AudioCacheService.this.currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);

                    // Pending
                    addPendingDownload(from);

                    // Relayed to this service's listeners under BROADCAST_DOWNLOADING with the
                    // same URI and path.
                    Intent reportIntent = new Intent();
                    reportIntent.setAction(BROADCAST_DOWNLOADING);
                    reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    reportIntent.putExtra(EXTRA_FROM_URI, from);
                    reportIntent.putExtra(EXTRA_TO_PATH, to);
                    AudioCacheService.this.broadcastManager.sendBroadcast(reportIntent);
                }
            }

            // DOWNLOADED
            if(BROADCAST_FILEDOWNLOADERDOWNLOADED.equals(action)){
                String from = intent.getStringExtra
                        (EXTRA_FROM_URI);

                if(from != null && from.length() > 0){
                    // Are we still interested in this file?
                    if(isCurrent ||
                            AudioCacheService.this.currentCache.contains(from)){

                        // The destination path is read, then the item is marked downloaded with
                        // DOWNLOADED status before any autoplay is fired.
                        String to = intent.getStringExtra
                                (EXTRA_TO_PATH);

                        // Mark downloaded
                        AudioCacheService.this.currentCache.setDownloaded(from, true);
                        AudioCacheService.this.currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent came back with the downloader's broadcast; a cancelled
                        // one is ignored and the download still counts as done.
                        if(autoplay){
                            PendingIntent pendingIntent = intent.getParcelableExtra
                                    (EXTRA_AUTOPLAY_INTENT);
                            if(pendingIntent != null){
                                try{
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException e){
                                    // Do nothing
                                }
                            }
                        }

                        // Remember whether it counted as an active download, then drop it from the pending ones.
                        boolean wasPending = (isCurrent ||
                                isPendingDownload(from));
                        // wasPending is read before this removal, because afterwards
                        // isPendingDownload is false for this URI. The emptied set is nulled to
                        // keep the rule that null means no tracked downloads.
                        if(AudioCacheService.this.pendingDownloads != null){
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if(AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        // Broadcast file downloaded.
                        broadcastDownloaded(from, to);

                        // Only tracked downloads move the counter. Example: two started runs give
                        // activeDownloads 2; the first DOWNLOADED leaves 1 and the service stays
                        // in the foreground, the second reaches 0, starts a save if anything
                        // changed and calls stopForeground(true), which also removes the
                        // notification.
                        if(wasPending){
                            // Decrement active downloads;
                            // if none, save and stop foreground
                            AudioCacheService.this.activeDownloads--;
                            if(AudioCacheService.this.activeDownloads <= 0){
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs separately from the block above: a download tagged with a different
                    // non-empty cache file name is handed to AudioCacheUpdater with that file
                    // name, the URI as EXTRA_KEY and the path as EXTRA_PATH.
                    if(!isCurrent){
                        String to = intent.getStringExtra
                                (EXTRA_TO_PATH);

                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && from != null &&
                                !from.isEmpty() && to != null && !to.isEmpty()){
                            // Let the updater record the download in the cache it belongs to.
                            Intent updaterIntent = new Intent
                                    (ACTION_AUDIOCACHEUPDATERSETDOWNLOADED,
                                            null, AudioCacheService.this
                                            .getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, autoplay ones included, into the
                            // updater request; the putExtra calls after it then set the file name,
                            // key and path explicitly.
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, from);
                            updaterIntent.putExtra(EXTRA_PATH, to);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS
            if(BROADCAST_FILEDOWNLOADERPROGRESS.equals(action)){
                String fromUri = intent.getStringExtra
                        (EXTRA_FROM_URI);

                // Only for the current cache or items it holds.
                if(fromUri != null && fromUri.length() > 0){
                    if(isCurrent ||
                            AudioCacheService.this.currentCache.contains(fromUri)){

                        // Progress and total arrive as longs, default to 0 when absent, and are
                        // cast to int for the progress bar.
                        long progress = intent.getLongExtra
                                (EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra
                                (EXTRA_TOTAL_BYTES, 0);

                        String path = intent.getStringExtra
                                (EXTRA_TO_PATH);
                        String filename = "";
                        if(path != null)
                            filename = baseName(path);
                        // Reposted under the same id as the startForeground notification, so it
                        // replaces that notification's text and bar in place instead of adding
                        // another one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            // CANCELLED
            if(BROADCAST_FILEDOWNLOADERCANCELLED.equals(action)){
                String fromUri = intent.getStringExtra
                        (EXTRA_FROM_URI);

                // Only the item status changes here; no cancelled broadcast is relayed to
                // listeners for a download.
                if(fromUri != null && fromUri.length() > 0){
                    // Only for the current cache or items it holds.
                    if(isCurrent ||
                            AudioCacheService.this.currentCache.contains(fromUri)){

                        // Mark cancelled.
                        AudioCacheService.this.currentCache.setStatus(fromUri,
                                CacheItem.CacheState.CANCELLED);

                        // currentCache, or in the pending downloads:
                        if(isCurrent || isPendingDownload(fromUri)){

                            // Remove from pending downloads
                            if(AudioCacheService.this.pendingDownloads != null){
                                // Same bookkeeping as a finished download: drop the URI, null an
                                // emptied set, decrement, and at 0 save if changed and leave the
                                // foreground.
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            // Reduce number of active downloads &
                            //   if none, full save and stop-foreground
                            AudioCacheService.this.activeDownloads--;
                            if(AudioCacheService.this.activeDownloads <= 0){
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // ERROR
            if(BROADCAST_FILEDOWNLOADERERROR.equals(action)){
                String fromUri = intent.getStringExtra
                        (EXTRA_FROM_URI);

                if(fromUri != null && fromUri.length() > 0){
                    // Only for the current cache or items it holds.
                    if(isCurrent ||
                            AudioCacheService.this.currentCache.contains(fromUri)){

                        // Mark error.
                        AudioCacheService.this.currentCache.setStatus(fromUri,
                                CacheItem.CacheState.ERROR);

                        // Notify the user.
                        String errorMessage = intent.getStringExtra
                                (EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is passed on with the URI; without one,
                        // the generic error with no message is sent.
                        if(errorMessage != null && errorMessage.length() > 0){
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else
                            broadcastGenericError();

                        // currentCache, or in the pending downloads:
                        if(isCurrent || isPendingDownload(fromUri)){

                            // Remove from pending downloads
                            if(AudioCacheService.this.pendingDownloads != null){
                                // Same release of a tracked download as in the cancelled branch.
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if(AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            // Reduce number of active downloads &
                            //   if none, full save and stop-foreground
                            AudioCacheService.this.activeDownloads--;
                            if(AudioCacheService.this.activeDownloads <= 0){
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each branch ignores results whose name differs from
     * savingFilename; a matching one clears it, so another save of that name can start, and then
     * runs any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // SAVED
            if(BROADCAST_AUDIOCACHESAVED.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // On success the save time is stamped now, so hasUnsavedChanges stays false until
                // a status change or load stamps a later time.
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)){

                    // Set last save time
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // Broadcast saved event
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);

                    AudioCacheService.this.savingFilename = "";

                    // Pending load?
                    if(AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0){
                        // The queued load is started here, after the save has ended.
                        loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }

            // CANCELLED
            if(BROADCAST_AUDIOCACHECANCELLED.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)){

                    // Clear currently saving filename
                    AudioCacheService.this.savingFilename = "";

                    // Broadcast cancelled
                    broadcastCancelled(filename);

                    // Pending load?
                    if(AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0){
                        loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }

            // ERROR
            if(BROADCAST_AUDIOCACHEERROR.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)){

                    // Clear currently saving filename
                    AudioCacheService.this.savingFilename = "";

                    // Broadcast error
                    broadcastGenericError();

                    // Pending load?
                    if(AudioCacheService.this.pendingLoadFilename != null &&
                            AudioCacheService.this.pendingLoadFilename.length() > 0){
                        loadFile(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a normal
     * load of the current file, or a merge that folds the current map into another file's
     * registered map, deletes that file and forgets its name.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // LOADED
            if(BROADCAST_AUDIOCACHELOADERLOADED.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0){
                    boolean mergeAndDelete = intent
                            .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge with current cache.
                    if(mergeAndDelete){
                        // Example: with current file "a" holding map A and a merge result for "b"
                        // whose map B is registered, A is merged into B, B becomes current and is
                        // registered under "a", and the file "b" is deleted, flagged not found and
                        // removed from the registry.
                        boolean deleted = false;
                        // A result for the current file is skipped in this mode, so it cannot be
                        // merged into itself and then deleted.
                        if(filename != null && filename.length() > 0 &&
                                !filename.equals(AudioCacheService.this.currentFilename)){
                            AudioCacheMap cache = getCache(filename);
                            // Without a registered map for the name nothing is merged or deleted,
                            // and no loaded broadcast follows.
                            if(cache != null){

                                if(cache != null){
                                    cache.deleteListener = AudioCacheService.this.cacheListener;
                                    cache.statusListener = AudioCacheService.this.statusCallback;
                                    // Merge with cache in current map, if any.
                                    if(cache != AudioCacheService.this.currentCache &&
                                            AudioCacheService.this.currentCache != null)
                                        cache.mergeFrom(AudioCacheService.this.currentCache);
                                    AudioCacheService.this.currentCache = cache;
                                    // Registering under currentFilename points the current name at
                                    // the merged map; an empty current name is ignored by
                                    // registerCache.
                                    registerCache(AudioCacheService.this.currentFilename,
                                            AudioCacheService.this.currentCache);
                                }

                                // Also delete the file, if present on disk
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs asynchronously and its result
                                // is not used.
                                String path = file.getAbsolutePath();
                                if(file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                                        @Override
                                        public void onDeleted(boolean success){
                                        }
                                    }).execute(path);

                                // Flagged so isNotFound reports the file as gone from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove from registry
                                if(filename != null && filename.length() > 0){
                                    // The merged name is dropped from the registry; its map lives
                                    // on under the current name.
                                    if(cacheRegistry != null)
                                        cacheRegistry.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        // Broadcast updated
                        if(deleted){
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else{

                        // Check that loaded is current filename.
                        if(filename.equals(AudioCacheService.this.currentFilename)){
                            // Set current file/cache, merging the previous one.
                            setCurrentFile(filename, true);

                            // Clear pending load queue
                            if(filename.equals(AudioCacheService.this.pendingLoadFilename))
                                AudioCacheService.this.pendingLoadFilename = "";

                            // Broadcast updated
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // In the normal mode, loaded results for any file other than the
                            // current one are ignored. For the current file, setCurrentFile adopts
                            // its registered map and merges in the map that was current before, a
                            // matching queued load is cleared, and a change is stamped before this
                            // broadcast.
                            broadcastLoaded(filename);

                            // Clear loadingfilename
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }

            // CANCELLED
            if(BROADCAST_AUDIOCACHELOADERCANCELLED.equals(action)){
                // Only the load in flight is reported as cancelled; results for other names are
                // dropped.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Clear load filename
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)){

                    // Broadcast cancelled
                    broadcastCancelled(filename);

                    // Clear loadingfilename
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            // FILE NOT FOUND
            if(BROADCAST_AUDIOCACHELOADERFILENOTFOUND.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent
                        .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only flagged not found and nothing is reported;
                // otherwise the load in flight ends with a generic error.
                if(mergeAndDelete){
                    // Mark file as not found.
                    markNotFound(AudioCacheService.this, filename);
                } else{

                    // Only for the file being loaded.
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)){

                        // Broadcast error message
                        broadcastGenericError();

                        // Clear loadingfilename
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

            // ERROR
            if(BROADCAST_AUDIOCACHELOADERERROR.equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent
                        .getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge are not reported; for the load in flight a generic error
                // is sent and loadingFilename is cleared.
                if(!mergeAndDelete){
                    // Only for the file being loaded.
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)){

                        // Broadcast error message
                        broadcastGenericError();

                        // Clear loadingfilename
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. Only keys
     * still in pendingDownloads move the counter and the foreground state; a SAVED result with a
     * key is relayed as BROADCAST_DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // SAVED
            if(BROADCAST_AUDIOCACHEUPDATERSAVED.equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0){
                    // Saved file.
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay extras are read from the updater's broadcast and the PendingIntent
                    // is fired as for a current download; a cancelled one is ignored.
                    if(autoplay){
                        PendingIntent pendingIntent = intent.getParcelableExtra
                                (EXTRA_AUTOPLAY_INTENT);
                        if(pendingIntent != null){
                            try{
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException e){
                                // Do nothing
                            }
                        }
                    }

                    // Not a pending download: only broadcast it.
                    if(!isPendingDownload(key)){

                        // Broadcast file downloaded.
                        broadcastDownloaded(key, path);
                        // Untracked keys stop here after the relay, leaving pendingDownloads and
                        // activeDownloads untouched.
                        return;
                    }

                    // Remove from pending downloads
                    if(AudioCacheService.this.pendingDownloads != null){
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    // Broadcast file downloaded.
                    broadcastDownloaded(key, path);

                    // Decrement active downloads
                    // If none, full save and stop foreground.
                    AudioCacheService.this.activeDownloads--;
                    // Same end-of-download rule as in the downloader receiver: clamp at 0, save if
                    // changed, leave the foreground.
                    if(AudioCacheService.this.activeDownloads <= 0){
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // CANCELLED
            if(BROADCAST_AUDIOCACHEUPDATERCANCELLED.equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancelled and error results send no broadcast of their own; they only release a
                // tracked download.
                if(key != null && key.length() > 0){
                    // Nothing to do unless it is a pending download.
                    if(!isPendingDownload(key)){
                        return;
                    }

                    // Remove from pending downloads
                    if(AudioCacheService.this.pendingDownloads != null){
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    // Decrement active downloads
                    // If none, full save and stop foreground.
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0){
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // ERROR
            if(BROADCAST_AUDIOCACHEUPDATERERROR.equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0){
                    // Nothing to do unless it is a pending download.
                    if(!isPendingDownload(key)){
                        return;
                    }

                    // Remove from pending downloads
                    if(AudioCacheService.this.pendingDownloads != null){
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if(AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    // Decrement active downloads
                    // If none, full save and stop foreground.
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0){
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URI is already tracked, when its file is already on disk, or when a
     * new FileDownloader run was started; it returns false for a missing map or URI or with no
     * network, and in those cases leaves the item status unchanged.
     */
    final public boolean startDownload(String uri, boolean overwrite,
                                       boolean playAfterDownload, PendingIntent autoplayIntent){
        boolean result = false;

        // A tracked URI returns true at once, so repeated requests do not start a second
        // downloader.
        if(isPendingDownload(uri))
            return true;

        // Built before the checks because startForeground below needs a notification; the text
        // stays empty until progress broadcasts fill it in.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

            // Test filename not null.
            if(this.currentCache != null &&
                    uri != null && uri.length() > 0){

                // Already downloaded and still on disk?
                if(!overwrite && this.currentCache != null &&
                        this.currentCache.isDownloaded(uri)){

                    String path = this.currentCache.getPath(uri);
                    // A downloaded flag only counts while the file still exists; otherwise control
                    // falls through to a fresh download. Example: flag set but file removed from
                    // storage gives QUEUED and a new downloader run.
                    if(new File(path).exists()){

                        // Mark ready
                        this.currentCache.setStatus(uri, CacheItem.CacheState.READY);

                        // Tell listeners it is already in the cache
                        broadcastAlreadyInCache(uri, path);

                        result = true;
                    }
                }
                if(!result){
                    // Nothing is queued while offline: result stays false and the item keeps its
                    // status.
                    if(NetworkChecker.isConnected()){
                        // Mark queued
                        this.currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

                        // Make directory
                        File directory = new File(this.currentCache.getDirectory());
                        // Creates the map's directory and any missing parents before the
                        // downloader writes there.
                        directory.mkdirs();

                        // Local file name
                        String localFilename = this.currentCache.makeFilename(uri);
                        // The local name is stored on the item before getPath is read for the
                        // downloader's destination.
                        this.currentCache.setFilename(uri, localFilename);

                        // FileDownloader
                        Intent fileDownloaderIntent = new Intent
                                (this, FileDownloader.class);
                        fileDownloaderIntent.putExtra(EXTRA_FROM_URI, uri);
                        fileDownloaderIntent.putExtra(EXTRA_TO_PATH, this.currentCache
                                .getPath(uri));
                        // Passed to the downloader as the accept header for the request.
                        fileDownloaderIntent.putExtra(EXTRA_ACCEPT_HEADER,
                                "audio/*");
                        fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
                        // Tags the run with the current file, so the receiver can later tell
                        // whether it still belongs to the current map or must go through
                        // AudioCacheUpdater.
                        fileDownloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                this.currentFilename);
                        // Start time of the request in milliseconds.
                        fileDownloaderIntent.putExtra(EXTRA_TIMESTAMP,
                                System.currentTimeMillis());

                        if(autoplayIntent != null){
                            fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                    autoplayIntent);
                        }

                        // Overwrite
                        fileDownloaderIntent.putExtra(
                                EXTRA_OVERWRITE, false);

                        ArrayList<String> unacceptableMimeTypes =
                                new ArrayList<>();
                        // text/html is handed to the downloader as the one unacceptable MIME type.
                        unacceptableMimeTypes.add("text/html");

                        fileDownloaderIntent.putStringArrayListExtra(
                                EXTRA_UNACCEPTABLE_MIME_TYPES,
                                unacceptableMimeTypes);

                        // The counter is raised and the service enters the foreground only for a
                        // started downloader. The DOWNLOADED, CANCELLED and ERROR handlers decrement
                        // it, clamp it at zero, save if changed and leave the foreground once it
                        // reaches zero.
                        this.activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(fileDownloaderIntent);

                        // Tracking the URI makes later requests for it return early and lets the
                        // end handlers count this run.
                        addPendingDownload(uri);

                        result = true;
                    }
                }
            }

        return result;
    }

    /**
     * A plain download request: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String uri){

        return startDownload(uri, false, false, null);
    }

    /**
     * Removes an item's downloaded file while keeping the item. It needs a current map, a
     * non-empty key, a connected network and the item marked downloaded, returning true then and
     * false otherwise; an existing file is deleted asynchronously with the map updated in the
     * callback, while a file already gone updates the map at once with no broadcast.
     */
    public final boolean deleteItem(final String filename){
        boolean result = false;

        // Test for non-null && non-zero filenames.
        if(this.currentCache != null &&
                filename != null && filename.length() > 0){

            if(NetworkChecker.isConnected()){

                if(this.currentCache.isDownloaded(filename)){

                    final String targetPath = this.currentCache.getPath(filename);
                    if(targetPath != null && targetPath.length() > 0){

                        if(new File(targetPath).exists()){
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback(){
                                        @Override
                                        public void onDeleted(boolean success){
                                            // On success the item becomes not downloaded with
                                            // READY status, as in the synchronous branch below,
                                            // and listeners get BROADCAST_DELETED; on failure they
                                            // get the unable_to_delete_file message.
                                            if(success){
                                                // Mark as no longer downloaded
                                                AudioCacheService.this.currentCache
                                                        .setDownloaded(filename, false);

                                                AudioCacheService.this.currentCache
                                                        .setStatus(filename, CacheItem.CacheState.READY);

                                                broadcastDeleted(filename, targetPath);
                                            } else{
                                                // "Unable to delete file"

                                                broadcastErrorMessage(filename, getString(
                                                        R.string.unable_to_delete_file, targetPath));
                                            }
                                        }
                                    });
                            deleteTask.execute(targetPath);
                            result = true;
                        } else{

                            // File already gone: just update the item.
                            this.currentCache.setDownloaded(filename, false);

                            this.currentCache.setStatus(filename, CacheItem.CacheState.READY);

                        }
                    }
                    // Set whenever the item is marked downloaded, even when its path is empty and
                    // nothing was deleted.
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Each of these setters acts only on the current map and does nothing when there is none.
     */
    final public void setItemStatus(String uri, CacheItem.CacheState status){
        if(this.currentCache != null){
            this.currentCache.setStatus(uri, status);
        }
    }

    final public void markDownloaded(String uri, boolean downloaded){
        if(this.currentCache != null){
            // Mark item downloaded/not downloaded
            this.currentCache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Stores a playback position for the item through the map's setProgress.
     */
    final public void setPlaybackPosition(String uri, int progress){
        if(this.currentCache != null){
            this.currentCache.setProgress(uri, progress);
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, so this method gives an item
     * object in that case instead of null.
     */
    final public CacheItem getItem(String filename){
        if(this.currentCache != null)
            return this.currentCache.getItem(filename);
        else
            return CacheItem.empty();
    }

    /**
     * Looks only at the current map; false without one.
     */
    final public boolean hasItem(String filename){
        if(this.currentCache != null)
            return this.currentCache.contains(filename);
        else
            return false;
    }

    final public boolean isCached(String filename){
        if(this.currentCache != null)
            return this.currentCache.isDownloaded(filename);
        else
            return false;
    }

    /**
     * An empty string stands for no path when there is no current map.
     */
    final public String getFilePath(String filename){
        if(this.currentCache != null)
            return this.currentCache.getPath(filename);
        else
            return "";
    }

}
