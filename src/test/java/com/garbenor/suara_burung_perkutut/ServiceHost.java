package com.garbenor.suara_burung_perkutut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does the system's part for the app's services under Robolectric, like am startservice: it starts
 * a service by intent (one instance per service), delivers each service that a service starts,
 * and runs the main looper and the background work until the app is quiet. It records every local
 * broadcast that the app sends.
 */
class ServiceHost {
  /**
   * Only actions of the form SENDER + ".broadcast." + a BROADCASTS name are recorded; any other
   * broadcast is missed.
   */
  private static final String[] SENDERS = {
      "com.garbenor.suara_burung_perkutut.AudioCache",
      "com.garbenor.suara_burung_perkutut.FileDownloader",
      "com.garbenor.suara_burung_perkutut.AudioCacheLoader",
      "com.garbenor.suara_burung_perkutut.AudioCacheSaver",
      "com.garbenor.suara_burung_perkutut.AudioCacheUpdater",
      "com.garbenor.suara_burung_perkutut.Audioplayer_1587183409_1bdcb107da.PlaylistManager"};
  private static final String[] BROADCASTS = {
      "LOADED", "CANCELLED", "SAVED", "ERROR", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
      "ALREADY_IN_CACHE", "DELETED", "PROGRESS", "FILE_NOT_FOUND", "PLAYLIST_LOADED",
      "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"};

  final Application application = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * A single thread runs AsyncTasks one at a time in order, which lets runUntilQuiet wait for all
   * of them with one task.
   */
  private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
  /**
   * Start ids count up across all services, so each delivery gets its own id.
   */
  private int startId;

  ServiceHost() {
    // A new process: Robolectric keeps static fields from one test to the next.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Without these resets, cached maps, loaded playlists and the broadcast manager's receivers
    // from an earlier test would leak into the next.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    Audioplayer_1587183409_1bdcb107da_PlaylistManager.setLoadedPlaylist(null);
    AudioService.playlist = null;
    ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    IntentFilter filter = new IntentFilter();
    // Broadcasts that carry the default category still match this filter; those with no category
    // match anyway.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String sender : SENDERS) {
      for (String name : BROADCASTS) {
        filter.addAction(sender + ".broadcast." + name);
      }
    }
    LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** The running instance of the service, created on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> serviceClass) {
    // Keyed by class name, so deliver, which looks the class up by name, gets the same instance.
    ServiceController<? extends Service> controller = services.get(serviceClass.getName());
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass).create();
      services.put(serviceClass.getName(), controller);
    }
    return (T) controller.get();
  }

  /** Starts the service that the intent names, then runs until the app is quiet. */
  void start(Intent intent) throws Exception {
    deliver(intent);
    runUntilQuiet();
  }

  private void deliver(Intent intent) throws ClassNotFoundException {
    // The intent must name a component; without one this throws.
    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
    services.get(service.getClass().getName()).withIntent(intent).startCommand(0, ++startId);
  }

  void runUntilQuiet() throws Exception {
    // The round limit turns an app that never settles into an AssertionError instead of a hang.
    for (int round = 0; round < 10000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(application).getNextStartedService();
      if (started != null) {
        deliver(started);
        // A started service is delivered first, and the round begins again with the main looper.
        continue;
      }
      for (ServiceController<? extends Service> controller : services.values()) {
        // An IntentService handles intents on its own looper, which idling the main looper does
        // not run.
        if (controller.get() instanceof IntentService) {
          Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
          shadowOf(looper).idle();
        }
      }
      // On the single-thread executor this empty task finishes only after every AsyncTask
      // submitted before it.
      asyncTasks.submit(() -> { }).get();
      // Background work may have posted to the main looper, so quiet means that looper is idle and
      // no service waits to start.
      if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(application).peekNextStartedService() == null) {
        return;
      }
    }
    throw new AssertionError("the app did not become quiet");
  }

  /** The broadcasts recorded under action. */
  List<Intent> broadcasts(String action) {
    List<Intent> result = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Matching on the end of the action lets callers pass a suffix, though a bare name such as
      // "DELETED" matches that name from every sender.
      if (intent.getAction().endsWith(action)) {
        result.add(intent);
      }
    }
    return result;
  }
}
