/*
 * Holds a playlist as immutable fields plus a track list, with two workers that produce one.
 * PlaylistStore.load parses a JSON file from the app's files folder into its private playlist,
 * which the Playlist(PlaylistStore, Context) constructor copies out, and save writes that playlist
 * back. PlaylistExpander.build appends tracks from parallel arrays, and create snapshots them.
 * Both workers keep a volatile state for other threads to poll, and each can be stopped mid-run
 * from another thread.
 */
package com.garbenor.suara_burung_perkutut;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks. PlaylistStore reads and writes it as JSON in the app's files folder;
 * PlaylistExpander builds one from arrays of track fields.
 */
public class Playlist {
  public final String playlistId;
  public final String name;
  public final String folder;
  public final String description;
  public final String author;
  public final String coverArt;
  /**
   * Not copied here: a loaded playlist and the Playlist built from its store share the same list.
   */
  public final List<Track> tracks;

  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  private Playlist(String playlistId, String name, String folder, String description, String author,
      String coverArt, List<Track> tracks) {
    this.playlistId = playlistId;
    this.name = name;
    this.folder = folder;
    this.description = description;
    this.author = author;
    this.coverArt = coverArt;
    this.tracks = tracks;
  }

  /**
   * The playlist that store has loaded.
   */
  public Playlist(PlaylistStore store, Context context) {
    // The store must hold a playlist, from a finished load or from its constructor; otherwise
    // store.playlist is null and this throws NullPointerException.
    this(store.playlist.playlistId, store.playlist.name, store.playlist.folder,
        store.playlist.description, store.playlist.author, store.playlist.coverArt,
        store.playlist.tracks);
  }

  /**
   * Loads a playlist from, or saves one to, a file in the app's files folder. Setting state to
   * CANCELLED while a load runs stops it.
   */
  public static class PlaylistStore {
    public enum StoreState { RUNNING, PAUSED, CANCELLED, FAILED, FINISHED }

    /** FINISHED also while no work has started. */
    public volatile StoreState state = StoreState.FINISHED;
    public long lastModified;
    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Busy from the start of a load or save until it finishes or fails; a cancelled load stays
     * busy.
     */
    public boolean isBusy() {
      // RUNNING, PAUSED and CANCELLED count as busy.
      return StoreState.FINISHED != state && StoreState.FAILED != state;
    }

    public void load(Context context, String filename) throws IOException {
      state = StoreState.RUNNING;
      // end turns FINISHED only once every step has succeeded, and finally writes it only while
      // state is still RUNNING, so a CANCELLED set from another thread survives the load.
      StoreState end = StoreState.FAILED;
      try {
        File file = context.getFileStreamPath(filename);
        InputStream in = context.openFileInput(filename);
        // The buffer is sized from the file's length, and readFully fails with an EOFException if
        // fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        try {
          new DataInputStream(in).readFully(data);
        } finally {
          in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        JSONArray array = json.getJSONArray("tracks");
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          // A cancel returns here without touching playlist or lastModified, and state stays
          // CANCELLED.
          if (StoreState.CANCELLED == state) return;
          JSONObject track = array.getJSONObject(i);
          // optString with a null fallback yields null for a missing field.
          tracks.add(new Track(track.optString("file", null), track.optString("title", null),
              track.optString("description", null), track.optString("trackType", null)));
        }
        playlist = new Playlist(json.optString("playlistId", null), json.optString("name", null),
            json.optString("folder", null), json.optString("description", null),
            json.optString("author", null), json.optString("coverArt", null), tracks);
        lastModified = file.lastModified();
        end = StoreState.FINISHED;
      } catch (JSONException jsonEx) {
        throw new IOException(jsonEx);
      } finally {
        if (StoreState.RUNNING == state) state = end;
      }
    }

    public void save(Context context, String filename) throws IOException {
      state = StoreState.RUNNING;
      StoreState end = StoreState.FAILED;
      try {
        JSONArray array = new JSONArray();
        // playlist must be set. org.json leaves a key out when put is given null, so null fields
        // are omitted and read back as null.
        for (Track track : playlist.tracks) {
          array.put(new JSONObject().put("file", track.file).put("title", track.title)
              .put("description", track.description).put("trackType", track.trackType));
        }
        JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
            .put("name", playlist.name).put("folder", playlist.folder)
            .put("description", playlist.description).put("author", playlist.author)
            .put("coverArt", playlist.coverArt).put("tracks", array);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        end = StoreState.FINISHED;
      } catch (JSONException jsonEx) {
        throw new IOException(jsonEx);
      } finally {
        if (StoreState.RUNNING == state) state = end;
      }
    }
  }

  /**
   * Builds a playlist with one track per file; cancel stops a running build, which then stays
   * busy.
   */
  public static class PlaylistExpander {
    public enum ExpanderState { RUNNING, PAUSED, FINISHED }

    /** FINISHED also while no build has started. */
    public volatile ExpanderState state = ExpanderState.FINISHED;
    public String folder;
    public String description;
    public String author;
    public String coverArt;
    private final String playlistId;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();
    private volatile boolean cancelled;

    public PlaylistExpander(String playlistId, String name) {
      this.playlistId = playlistId;
      this.name = name;
    }

    /**
     * The arrays are read in parallel by index, so if titles, descriptions or trackTypes is
     * shorter than files, this throws ArrayIndexOutOfBoundsException. Tracks accumulate across
     * calls because the list is never cleared. A cancel returns with state still RUNNING, and
     * because cancelled is never reset, later builds add no tracks.
     */
    public PlaylistExpander build(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      state = ExpanderState.RUNNING;
      for (int i = 0; i < files.length; i++) {
        if (cancelled) return this;
        tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      state = ExpanderState.FINISHED;
      return this;
    }

    public Playlist create() {
      // The list is copied, so later builds do not change a playlist already created.
      return new Playlist(playlistId, name, folder, description, author, coverArt,
          new ArrayList<>(tracks));
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isBusy() {
      return ExpanderState.RUNNING == state || ExpanderState.PAUSED == state;
    }
  }
}
