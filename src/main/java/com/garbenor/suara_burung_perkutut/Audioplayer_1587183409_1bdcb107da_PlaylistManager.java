/*
 * A background IntentService that loads, saves and expands one playlist per queued intent and
 * reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that callers read and write through getLoadedPlaylist and setLoadedPlaylist. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. A CANCEL intent is acted on
 * in onStartCommand, outside the queue, by flagging cancellation and stopping the store or
 * expander in use. Expanding needs a playlist loaded first, and it can end with a save.
 */
package com.garbenor.suara_burung_perkutut;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587183409_1bdcb107da_PlaylistManager extends IntentService {
  /**
   * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead, so it can
   * reach work that is already running on the worker thread.
   */
  public static final String ACTION_LOAD = "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager.action.LOAD"; //$NON-NLS-1$

  public static final String ACTION_SAVE = "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager.action.SAVE"; //$NON-NLS-1$

  public static final String ACTION_EXPAND = "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager.action.EXPAND"; //$NON-NLS-1$

  public static final String ACTION_CANCEL = "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

  /**
   * SharedPreferences file that holds the status, written by saveStatus and read by readStatus.
   */
  public static final String STATUS_SHARED_PREFERENCES =
      "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager"; //$NON-NLS-1$

  public static final String STATUS_SHARED_PREFERENCE_NAME_STATUS = "STATUS"; //$NON-NLS-1$

  /**
   * Filename value that load treats like a null filename, and that expand treats as having no
   * filename.
   */
  public static final String EXTRA_FILENAME_DEFAULT = ""; //$NON-NLS-1$

  private static final String BROADCAST_ =
      "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager.broadcast"; //$NON-NLS-1$

  /**
   * Sent by broadcastError with EXTRA_STATUS naming the failed or cancelled status, plus a
   * filename or playlist id when one is known.
   */
  public static final String BROADCAST_ERROR = BROADCAST_ + "." + "ERROR"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "." + "PLAYLIST_LOADED"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "." + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "." + "PLAYLIST_SAVED"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "." + "PLAYLIST_EXPANDED"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_ =
      "com.garbenor.suara_burung_perkutut.PlaylistManager.extra"; //$NON-NLS-1$
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "." + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_FILENAME = EXTRA_ + "." + "FILENAME"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_FILES_RES_ID = EXTRA_ + "." + "FILES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Load reads this with a default of one day; a value of 0 or less turns the age check in
   * loadPlaylist off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "." + "MAX_AGE_MILLISECS"; //$NON-NLS-1$ //$NON-NLS-2$

  // NOTE: STATUS is an enum string of PlaylistStatus values
  public static final String EXTRA_STATUS = EXTRA_ + "." + "STATUS"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "." + "PLAYLIST_ID"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Honoured only when the expand intent's filename is not the default filename.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "." + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "." + "TITLES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "." + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Fallback passed to getIntExtra when an expand intent lacks a resource id extra.
   */
  public static final int RES_ID_DEFAULT = 0;
  /**
   * Static, so it outlives each service instance and is shared with callers; replaced on a
   * successful load or expansion.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Puts a max age of 0, so the stored playlist is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static final String getActionPrefix() {
    return "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager."; //$NON-NLS-1$
  }

  static Playlist getLoadedPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than an instance field, so callers need no reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == Audioplayer_1587183409_1bdcb107da_PlaylistManager
        .readStatus(context);
  }

  /**
   * EXPANDING counts as loading here and as saving below, because an expansion can end in a save
   * when EXTRA_SAVE_AFTER_EXPANDING is set.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Audioplayer_1587183409_1bdcb107da_PlaylistManager.readStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = Audioplayer_1587183409_1bdcb107da_PlaylistManager.readStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE
    );
    if (null != sharedPrefs) {
      if (sharedPrefs.contains(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.STATUS_SHARED_PREFERENCE_NAME_STATUS
      )) {
        String statusString = sharedPrefs.getString(
            Audioplayer_1587183409_1bdcb107da_PlaylistManager.STATUS_SHARED_PREFERENCE_NAME_STATUS,
            status.name()
        );
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audioplayer_1587183409_1bdcb107da_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * The name is passed to IntentService, which uses it for its worker thread.
   */
  public Audioplayer_1587183409_1bdcb107da_PlaylistManager() {
    super(Audioplayer_1587183409_1bdcb107da_PlaylistManager.class.getSimpleName());
  }

  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it is
   * never cleared, so later loads and expands in the same instance also report cancellation.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept as fields so onStartCommand and onDestroy can cancel the store or expander while the
   * worker thread is using it.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;

  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (null == workIntent) return;

    String action = workIntent.getAction();

    if (Audioplayer_1587183409_1bdcb107da_PlaylistManager.ACTION_LOAD.equals(action)) {
      Playlist playlist;
      // LOADING is persisted before any work, so isLoading is true while the file is read.
      setStatus(PlaylistStatus.LOADING);

      String filename = workIntent.getStringExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME
      );
      long maxAgeMilliSecs = workIntent.getLongExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
          DateUtils.DAY_IN_MILLIS
      );
      // A null or empty filename fails at once; with a null filename the error broadcast carries
      // no filename extra.
      if (null == filename
          || Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME_DEFAULT
          .equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        playlist = loadPlaylist(filename, maxAgeMilliSecs);

        // A cancel flag or a store or expander that is still busy means the load was interrupted,
        // so CANCELLED_LOADING is reported even if a playlist was built.
        if (cancelled || (null != playlistStore && playlistStore.isBusy())
            || (null != playlistExpander && playlistExpander.isBusy())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (null == playlist) {
          // Broadcast a message about load being unsuccessful

          Intent intent = new Intent();
          intent.setAction(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
          );
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status here is what loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), so receivers
          // can tell an outdated copy from a missing or unreadable file.
          intent.putExtra(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_STATUS,
              status.name()
          );
          intent.putExtra(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME,
              filename
          );

          broadcastManager.sendBroadcast(intent);
        } else {
          // Broadcast a message that load is complete

          Intent intent = new Intent();
          intent.setAction(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.BROADCAST_PLAYLIST_LOADED
          );
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Published before the broadcast, so receivers calling getLoadedPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          intent.putExtra(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME,
              filename
          );
          intent.putExtra(
              Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_PLAYLIST_ID,
              playlist.playlistId
          );

          broadcastManager.sendBroadcast(intent);
        }
      }
    } else if (Audioplayer_1587183409_1bdcb107da_PlaylistManager.ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      String filename = workIntent.getStringExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME
      );

      // Saves the static current playlist; savePlaylist reports ERROR_SAVING if none is loaded or
      // the filename is missing.
      savePlaylist(currentPlaylist, filename);
    } else if (Audioplayer_1587183409_1bdcb107da_PlaylistManager.ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist;

      // Local snapshot that shadows the static field for the rest of this branch; the expanded
      // result is written back to the static field explicitly.
      Playlist currentPlaylist = Audioplayer_1587183409_1bdcb107da_PlaylistManager.currentPlaylist;

      if (null == currentPlaylist) { // nothing to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Captured up front so error broadcasts after the expander finishes still carry the id.
      String currentPlaylistId = currentPlaylist.playlistId;

      int resIdFiles = workIntent.getIntExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILES_RES_ID,
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.RES_ID_DEFAULT
      );
      int resIdPlaylistTitles = workIntent.getIntExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_TITLES_RES_ID,
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.RES_ID_DEFAULT
      );
      int resIdPlaylistDescriptions = workIntent.getIntExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.RES_ID_DEFAULT
      );
      int resIdPlaylistTrackTypes = workIntent.getIntExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.RES_ID_DEFAULT
      );

      String filename = workIntent.getStringExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME
      );
      // A null filename also counts as present, because the default's equals(null) is false; a
      // later save with it then ends in ERROR_SAVING inside savePlaylist.
      boolean hasFilename = !Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME_DEFAULT
          .equals(filename);
      boolean saveAfterExpanding = hasFilename && workIntent.getBooleanExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
          false
      );

      // When the cancel flag is already set, the cancellation is reported here, and the final
      // else-if's !cancelled test stops it from also being reported as an error.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.playlistId);
        playlist = null;
      } else if (null != currentPlaylist) {
        Resources resources = getResources();
        if (null != resources) {
          // Stored in the field before the slow build, so a CANCEL arriving meanwhile can call
          // cancel() on it.
          playlistExpander = new Playlist.PlaylistExpander(
              currentPlaylist.playlistId, currentPlaylist.name
          );

          if (null != playlistExpander) {
            String[] arrayFilenames = resources.getStringArray(resIdFiles);
            String[] arrayPlaylistTitles = resources.getStringArray(resIdPlaylistTitles);
            String[] arrayPlaylistDescriptions = resources.getStringArray(resIdPlaylistDescriptions);
            String[] arrayPlaylistTrackTypes = resources.getStringArray(resIdPlaylistTrackTypes);

            // Copies the metadata that the constructor does not take, so the expanded playlist
            // keeps the original's folder, description, author and cover art.
            playlistExpander.folder = currentPlaylist.folder;
            playlistExpander.description = currentPlaylist.description;
            playlistExpander.author = currentPlaylist.author;
            playlistExpander.coverArt = currentPlaylist.coverArt;

            playlist = playlistExpander
                .build(arrayFilenames, arrayPlaylistTitles, arrayPlaylistDescriptions, arrayPlaylistTrackTypes)
                .create();
          } else { // no playlist expander
            playlist = null;
          }
        } else { // no resources
          playlist = null;
        }
      } else { // no current playlist
        playlist = null;
      }

      // Checked before the result, so a playlist built while the expander was still busy is
      // dropped rather than published.
      if (null != playlistExpander && playlistExpander.isBusy()) { // cancelled getting expanded
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
      } else if (null != playlist) { // expansion is complete
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before the static playlist is replaced and the broadcast goes
        // out.
        AudioService.onPlaylistExpanded(playlist);

        Intent intent = new Intent();
        intent.setAction(
            Audioplayer_1587183409_1bdcb107da_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(
            Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_PLAYLIST_ID,
            playlist.playlistId
        );

        broadcastManager.sendBroadcast(intent);

        // Runs after the EXPANDED broadcast and moves the status on to SAVING, then to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else if (!cancelled) { // a cancel before the expansion was reported above
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
      }
    } else if (Audioplayer_1587183409_1bdcb107da_PlaylistManager.ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent workIntent, int flags, int startId) {
    String action = (null != workIntent) ? workIntent.getAction() : null;
    // Runs on the main thread before the intent is queued, so the flags reach the job running on
    // the worker thread; the CANCEL intent is still passed to super and reaches the empty branch
    // of onHandleIntent.
    if (Audioplayer_1587183409_1bdcb107da_PlaylistManager.ACTION_CANCEL.equals(action)) {
      cancelled = true;
      if (null != playlistStore) {
        // The store is cancelled by setting its state directly; the expander has its own cancel().
        playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (null != playlistExpander) {
        playlistExpander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(workIntent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Stop loading or saving the playlist

    if (PlaylistStatus.SAVING == status) {
      // Allow the save to complete instead of cancelling.
    } else if (null != playlistStore && (Playlist.PlaylistStore.StoreState.RUNNING == playlistStore.state
        || Playlist.PlaylistStore.StoreState.PAUSED == playlistStore.state)) {
      // A store that is running or paused is cancelled, except while a save is in progress, which
      // is left to finish.
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }

    // The expander is cancelled whatever the status, even when the expansion would end in a save.
    if (null != playlistExpander && (Playlist.PlaylistExpander.ExpanderState.RUNNING == playlistExpander.state
        || Playlist.PlaylistExpander.ExpanderState.PAUSED == playlistExpander.state)) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * EXTRA_STATUS is taken from the current status, so setStatus must be called before this; the
   * filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast a message about an unsuccessful operation

    Intent intent = new Intent();
    intent.setAction(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.BROADCAST_ERROR
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_STATUS,
        status.name()
    );
    if (null != filename) {
      intent.putExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME,
          filename
      );
    }
    if (null != playlistId) {
      intent.putExtra(
          Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_PLAYLIST_ID,
          playlistId
      );
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries only the filename; receivers use getLoadedPlaylist for the playlist itself.
   */
  private void broadcastSaved(String filename) {
    // Broadcast a message that save is complete

    Intent intent = new Intent();
    intent.setAction(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.BROADCAST_PLAYLIST_SAVED
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.EXTRA_FILENAME,
        filename
    );

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so once setStatus returns, readStatus in other components already
   * sees the new value.
   */
  @SuppressLint("CommitPrefEdits")
  private void saveStatus(String propertyName, PlaylistStatus value) {
    SharedPreferences sharedPrefs = getSharedPreferences(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE
    );

    if (null != sharedPrefs) {
      SharedPreferences.Editor editor = sharedPrefs.edit();

      if (null != editor) {
        editor.putString(propertyName, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Updates the field used by broadcasts and onDestroy, then the persisted copy read by
   * readStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(
        Audioplayer_1587183409_1bdcb107da_PlaylistManager.STATUS_SHARED_PREFERENCE_NAME_STATUS,
        newStatus
    );
  }

  /**
   * Reads the file through a new store kept in the field, and returns a playlist only when the
   * store ends neither busy nor FAILED and the file is fresh enough. A store that is still busy
   * leaves the status at LOADING and returns null; the caller then reports the load as cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistStore();
    if (null != playlistStore) {
      try {
        // The clock is read before loading, so age is measured from when the load began.
        long atClockTime_Millis = System.currentTimeMillis();
        playlistStore.load(this, filename);

        if (!playlistStore.isBusy()
            && Playlist.PlaylistStore.StoreState.FAILED != playlistStore.state) {
          long ageMilliSecs = atClockTime_Millis - playlistStore.lastModified;
          // For example, with a max age of one day (86,400,000 ms) and lastModified two days ago,
          // the age is 172,800,000 ms, so the result is STALE and null; a negative age, meaning
          // lastModified is later than the clock, is also STALE.
          if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
            // the loaded playlist is too old
            setStatus(PlaylistStatus.STALE);
          } else {
            // the loaded playlist is ok to use
            playlist = new Playlist(playlistStore, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent publishes and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (Playlist.PlaylistStore.StoreState.FAILED == playlistStore.state) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fileNotFoundEx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise the playlist
   * is wrapped in a new store kept in the field, and SAVED is set only when save returns without
   * an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (null == playlist || null == filename || "".equals(filename)) { //$NON-NLS-1$
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      playlistStore = new Playlist.PlaylistStore(playlist);

      if (null != playlistStore) {
        try {
          playlistStore.save(this, filename);

          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ioEx) {
          ioEx.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
}
