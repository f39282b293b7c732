package com.jalvomex.nadadering.arenaofvalor;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's IntentServices under Robolectric: one live instance a service
 * class, each intent delivered through onStartCommand, its worker thread waited for, and the
 * instance destroyed once it has stopped itself.
 */
final class Host {

  private static final Map<String, IntentService> live = new HashMap<>();

  private Host() {
  }

  /** Forgets the instances, receivers and cache maps of an earlier run. */
  static void reset() {
    live.clear();
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
  }

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Hands the intent to the live instance of its service, without waiting for its worker. */
  static IntentService deliver(Intent intent) {
    String name = intent.getComponent().getClassName();
    IntentService service = live.get(name);
    if (service == null) {
      try {
        service = (IntentService) Robolectric.buildService(
            Class.forName(name).asSubclass(Service.class)).create().get();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      live.put(name, service);
    }
    service.onStartCommand(intent, 0, 1);
    return service;
  }

  /** Waits until every live worker has handled its intents and their broadcasts are delivered. */
  static void settle() {
    for (IntentService service : new ArrayList<>(live.values())) {
      Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
      shadowOf(worker).idle();
      if (shadowOf(service).isStoppedBySelf()) {
        service.onDestroy();
        live.values().remove(service);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Delivers the intents, then every service intent that the app starts, until none is left. */
  static void run(Intent... intents) {
    for (Intent intent : intents) {
      deliver(intent);
    }
    do {
      settle();
    } while (deliverStarted());
  }

  /** Delivers the service intents that the app has started; false when there were none. */
  static boolean deliverStarted() {
    boolean any = false;
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        != null) {
      deliver(started);
      any = true;
    }
    return any;
  }

  /** Records the local broadcasts with these actions. */
  static List<Intent> listen(String... actions) {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** Runs the main looper until the condition holds, for work on other threads. */
  static void idleUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
