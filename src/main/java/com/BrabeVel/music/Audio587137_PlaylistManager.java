/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The result of a load or an
 * expand is kept in the static currentPlaylist, which a later expand or save reads, so an expand
 * needs an earlier successful load or a call to setCurrentPlaylist. Each status change goes
 * through setStatus, which also persists the status, so the static is* helpers can check it from
 * other components. A cancel arrives on the main thread through onStartCommand and reaches the
 * worker through volatile fields.
 */
package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BrabeVel.music.Playlist.Expander;
import com.BrabeVel.music.Playlist.FileHandler;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587137_PlaylistManager extends IntentService {
  /**
   * All action and broadcast strings derive from getActionPrefix, so receivers must build theirs
   * from the same method to match.
   */
  private static final String ACTION_PREFIX = getActionPrefix();
  private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
  
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
    BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
    BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
    BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_ERROR =
    BROADCAST_ACTION_PREFIX+"ERROR";

  /**
   * Extras use their own fixed prefix, not ACTION_PREFIX.
   */
  private static final String EXTRA_FILENAME = "com.BrabeVel.music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.BrabeVel.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.BrabeVel.music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.BrabeVel.music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrabeVel.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrabeVel.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrabeVel.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.BrabeVel.music.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.BrabeVel.music.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * This is set on the main thread and read on the worker; nothing here resets it for the life of
   * this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The in-memory copy of the last status, sent as EXTRA_STATUS in broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This holds the handler of the most recent load or save; each call replaces it, so a cancel
   * reaches only the latest one.
   */
  private volatile FileHandler pendingLoader;
  private volatile Expander playlistExpander;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * It is static so that it outlives this service instance, which IntentService stops once its
   * queue drains.
   */
  private static Playlist currentPlaylist;

  public Audio587137_PlaylistManager() {
    super("Audio587137_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load or save in flight is cancelled unless the status is SAVING, which lets a running save
    // finish its write.
    if (status != PlaylistStatus.SAVING && pendingLoader != null &&
        (pendingLoader.state == FileHandler.State.LOADING ||
         pendingLoader.state == FileHandler.State.SAVING))
      { pendingLoader.state = FileHandler.State.CANCELLED; }
    if (playlistExpander != null && (playlistExpander.state == Expander.State.PENDING ||
        playlistExpander.state == Expander.State.RUNNING))
      { playlistExpander.cancel(); }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect at once
    // rather than waiting behind queued work; the intent still goes on to super and reaches
    // onHandleIntent, where it does nothing.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (pendingLoader != null) {
          pendingLoader.state = FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() without an id asks the service to stop even while other intents are queued.
        stopSelf();
      }
    }
  
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    String action;

    // Extract the action from the incoming Intent
    if (workIntent != null && (action = workIntent.getAction()) != null) {
  
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // default: 24 hours
        long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          // loadPlaylist sets the status itself and returns a playlist only when the file is
          // fresh.
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel that arrived during the load wins even if a playlist was read; the result is
          // dropped and currentPlaylist is left as it was.
          if (cancelled || (pendingLoader != null && pendingLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
              // A null result covers stale, missing, failed and cancelled-handler loads, so the
              // status name is attached for the receiver to tell them apart.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is read once, so the whole expand works on one instance even if it is
        // replaced meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String sourcePlaylistId = sourcePlaylist.id;
          int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = workIntent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          String sourcePlaylistFilename = "";
          // An empty filename turns off saving after expansion; when the extra is absent the value
          // is null, and a requested save then ends in ERROR_SAVING.
          if (!"".equals(filename)) {
            sourcePlaylistFilename = filename;
            saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
  
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (sourcePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new expander keeps the source playlist's id and name and takes over its
              // properties, options, metadata and extras below.
              playlistExpander = new Expander(sourcePlaylist.id, sourcePlaylist.name);
              playlistExpander.context = this;
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                playlistExpander.properties = sourcePlaylist.properties;
                playlistExpander.options = sourcePlaylist.options;
                playlistExpander.metadata = sourcePlaylist.metadata;
                playlistExpander.extras = sourcePlaylist.extras;
                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked after build, so a cancelled expander throws away its result even if
          // build returned a playlist.
          if ( (playlistExpander != null && playlistExpander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before currentPlaylist is replaced and
            // before the broadcast goes out.
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs last, so the EXPANDED broadcast goes out before the status moves to
            // SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, sourcePlaylistFilename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when that
        // is null or the filename is missing or empty.
        savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * commit() writes synchronously on the worker thread, so a getStatus call made right after sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        "com.BrabeVel.music.Audio587137.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * This reads the persisted value, so it works without a running service; a status written by an
   * earlier run, such as LOADING, is still returned until it is overwritten.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.BrabeVel.music.Audio587137.PlaylistManager", MODE_PRIVATE);
    
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * On success the status becomes FRESH; otherwise it is STALE, NOT_FOUND or ERROR_LOADING, or
   * stays LOADING when the handler is cancelled or FAILED.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist ret = null;
    pendingLoader = new FileHandler();
    if (pendingLoader != null) {
      try {
        // Time is taken before reading, so the age does not include the read itself; a file saved
        // 25 hours ago with a 24-hour limit is STALE and null is returned.
        long now = System.currentTimeMillis();
        pendingLoader.load(this, filename);
        if (!pendingLoader.isCancelled() && pendingLoader.state != FileHandler.State.FAILED) {
          long age = now - pendingLoader.savedAtMillis;
          // if maxAgeMillis is 0 then disable it:
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            ret = new Playlist(pendingLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified on the worker thread before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(ret);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ret;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing pendingLoader makes a later cancel or onDestroy target this save.
      pendingLoader = new FileHandler(playlist);
      if (pendingLoader != null) {
        try {
          pendingLoader.state = FileHandler.State.SAVING;
          DataOutputStream dos = null;
          try {
            dos = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            pendingLoader.write(dos);
            pendingLoader.state = FileHandler.State.FINISHED;
          } catch (IOException e) {
            pendingLoader.state = FileHandler.State.FAILED;
            // The rethrow sends the failure to the outer catch, while finally still flushes and
            // closes; an IOException from flush or close also ends in ERROR_SAVING.
            throw e;
          } finally {
            if (dos != null) {
              try {
                dos.flush();
              } finally {
                dos.close();
              }
            }
          }
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * EXTRA_STATUS takes the current status, so callers set the status before calling.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent workIntent = new Intent(ACTION_LOAD, null, context, Audio587137_PlaylistManager.class);
    workIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so loads started with this intent accept a
    // file of any age; the 24-hour default applies only when the extra is absent.
    workIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return workIntent;
  }
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  /**
   * This lets another component supply the playlist that a later expand or save will use, without
   * a load.
   */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  public static String getActionPrefix() { return "com.BrabeVel.music.Audio587137.PlaylistManager."; }
  
}
