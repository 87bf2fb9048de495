/*
 * Exercises the playlist manager service's save, load, expand and cancel actions, plus its static
 * status helpers. Each action goes through ServiceHost.start, which runs the service and its
 * background work until quiet, so broadcasts, stored status and files can be checked right after.
 * The loaded playlist is static state: ServiceHost clears it and AudioService.playlist for each
 * test, and the tests expect load and expand to hand their result to AudioService.playlist as
 * well. Files live in the app's files folder, reached through getFileStreamPath.
 */
package com.garbenor.suara_burung_perkutut;

import static com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private ServiceHost host;

  @Before
  public void setUp() {
    host = new ServiceHost();
  }

  /**
   * Builds from parallel one-entry arrays of files, titles, descriptions and track types, which is
   * why the loaded track shows a.mp3 and first.
   */
  private static Playlist firstPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds-1", "Birds");
    expander.folder = "birds";
    expander.author = "Garbenor";
    return expander.build(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
        new String[] {"audio"}).create();
  }

  /**
   * The explicit component lets ServiceHost find the service class by name.
   */
  private Intent action(String action) {
    return new Intent(action, null, host.application, Audioplayer_1587183409_1bdcb107da_PlaylistManager.class);
  }

  /**
   * Takes the last matching broadcast, because earlier starts in the same test may have sent the
   * same action.
   */
  private String lastStatus(String broadcast) {
    List<Intent> intents = host.broadcasts(broadcast);
    return intents.get(intents.size() - 1).getStringExtra(EXTRA_STATUS);
  }

  @Test
  public void saveWritesTheLoadedPlaylistOrReportsThatNoneIsLoaded() throws Exception {
    // With no playlist loaded, saving fails with ERROR_SAVING.
    host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
    assertEquals("ERROR_SAVING", lastStatus(BROADCAST_ERROR));

    setLoadedPlaylist(firstPlaylist());
    host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
    assertEquals("list.json", host.broadcasts(BROADCAST_PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
    assertEquals(PlaylistStatus.SAVED, readStatus(host.application));
    assertTrue(host.application.getFileStreamPath("list.json").exists());
  }

  @Test
  public void loadBringsTheSavedPlaylistBack() throws Exception {
    setLoadedPlaylist(firstPlaylist());
    host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));
    // Clearing the static state means the checks below can pass only if load really read the file.
    setLoadedPlaylist(null);

    host.start(createLoadIntent(host.application, "list.json"));

    Playlist loaded = getLoadedPlaylist();
    assertEquals("birds-1", host.broadcasts(BROADCAST_PLAYLIST_LOADED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
    assertEquals("Birds", loaded.name);
    assertEquals("birds", loaded.folder);
    assertEquals("Garbenor", loaded.author);
    // The expander never set cover art, so it comes back null.
    assertNull(loaded.coverArt);
    assertEquals(1, loaded.tracks.size());
    assertEquals("a.mp3", loaded.tracks.get(0).file);
    assertEquals("first", loaded.tracks.get(0).description);
    assertEquals(PlaylistStatus.FRESH, readStatus(host.application));
    assertSame(loaded, AudioService.playlist);
  }

  @Test
  public void loadReportsAMissingStaleOrUnnamedFile() throws Exception {
    host.start(createLoadIntent(host.application, "absent.json"));
    assertEquals("NOT_FOUND", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));

    setLoadedPlaylist(firstPlaylist());
    host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old.json"));
    setLoadedPlaylist(null);
    // The file is backdated two days (172800000 ms) while the allowed age is one day (86400000
    // ms), so the load reports STALE and loads nothing.
    host.application.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    host.start(action(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
    assertEquals("STALE", lastStatus(BROADCAST_PLAYLIST_NOT_LOADED));
    assertNull(getLoadedPlaylist());

    // An empty file name is expected to fail as ERROR_LOADING, not as NOT_FOUND.
    host.start(createLoadIntent(host.application, ""));
    assertEquals("ERROR_LOADING", lastStatus(BROADCAST_ERROR));
  }

  @Test
  public void expandAddsTheArrayTracksUnderTheLoadedPlaylistAndSaves() throws Exception {
    Intent expand = action(ACTION_EXPAND)
        .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    host.start(expand);
    // Expanding with no loaded playlist fails with ERROR_EXPANDING.
    assertEquals("ERROR_EXPANDING", lastStatus(BROADCAST_ERROR));

    setLoadedPlaylist(firstPlaylist());
    host.start(expand);
    Playlist expanded = getLoadedPlaylist();
    assertEquals("birds-1", host.broadcasts(BROADCAST_PLAYLIST_EXPANDED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
    assertEquals(PlaylistStatus.EXPANDED, readStatus(host.application));
    assertEquals("Birds", expanded.name);
    assertEquals("Garbenor", expanded.author);
    // Name and author come from the loaded playlist, and the second track comes from the resource
    // arrays.
    assertEquals(2, expanded.tracks.size());
    assertEquals("perkutut_2.mp3", expanded.tracks.get(1).file);
    assertEquals("Perkutut 2", expanded.tracks.get(1).title);
    assertSame(expanded, AudioService.playlist);
    // Without SAVE_AFTER_EXPANDING, expanding writes no file.
    assertFalse(host.application.getFileStreamPath("expanded.json").exists());

    // putExtra changes the same intent, so the array extras carry over; this time the expanded
    // result is also saved under the given name.
    host.start(expand.putExtra(EXTRA_FILENAME, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    assertEquals("expanded.json", host.broadcasts(BROADCAST_PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
    assertTrue(host.application.getFileStreamPath("expanded.json").exists());
  }

  @Test
  public void loadAfterCancelEndsCancelled() throws Exception {
    setLoadedPlaylist(firstPlaylist());
    host.start(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.json"));

    // The cancel is handled completely before the load starts, yet the load that follows is
    // expected to end as CANCELLED_LOADING.
    host.start(action(ACTION_CANCEL));
    host.start(createLoadIntent(host.application, "list.json"));

    assertEquals("CANCELLED_LOADING", lastStatus(BROADCAST_ERROR));
    assertTrue(host.broadcasts(BROADCAST_PLAYLIST_LOADED).isEmpty());
  }

  @Test
  public void busyFlagsFollowTheStoredStatus() {
    PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.FRESH};
    // Columns are loading, saving and expanding; EXPANDING is expected to report all three as
    // busy.
    boolean[][] flags = {{true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
    for (int i = 0; i < statuses.length; i++) {
      // The status is stored as the enum name; commit writes it synchronously, so the helpers read
      // it straight away.
      host.application.getSharedPreferences(STATUS_SHARED_PREFERENCES, 0).edit()
          .putString(STATUS_SHARED_PREFERENCE_NAME_STATUS, statuses[i].name()).commit();
      assertEquals(flags[i][0], isLoading(host.application));
      assertEquals(flags[i][1], isSaving(host.application));
      assertEquals(flags[i][2], isExpanding(host.application));
    }
  }
}
