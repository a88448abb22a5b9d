// Stand-in for Google Play services location (see README, stubs/): keeps the app's fences and
// watches the phone's GPS fixes through LocationManager while any is kept. Each fix is checked
// against each fence; a change between inside and outside sends the fence's PendingIntent.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeofencingClient {
  /** One watcher for the application, as Play services keeps one set of fences per app. */
  private static Watcher current;

  private final Watcher watcher;

  GeofencingClient(Context app) {
    synchronized (GeofencingClient.class) {
      if (current == null || current.app != app) current = new Watcher(app);
      watcher = current;
    }
  }

  public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
    if (watcher.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
    }
    watcher.add(request, intent);
    return Tasks.forResult(null);
  }

  public Task<Void> removeGeofences(PendingIntent intent) {
    watcher.remove(intent);
    return Tasks.forResult(null);
  }

  private static final class Kept {
    final Geofence fence;
    final PendingIntent intent;
    final int initialTrigger;
    Boolean inside; // unknown until the first fix after registering

    Kept(Geofence fence, PendingIntent intent, int initialTrigger) {
      this.fence = fence;
      this.intent = intent;
      this.initialTrigger = initialTrigger;
    }
  }

  private static final class Watcher implements LocationListener {
    final Context app;
    final LocationManager lm;
    final Map<String, Kept> fences = new LinkedHashMap<>();

    Watcher(Context app) {
      this.app = app;
      lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    synchronized void add(GeofencingRequest request, PendingIntent intent) {
      boolean wasWatching = !fences.isEmpty();
      for (Geofence f : request.fences) {
        fences.put(f.requestId, new Kept(f, intent, request.initialTrigger));
      }
      if (!wasWatching) {
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
      }
    }

    synchronized void remove(PendingIntent intent) {
      fences.values().removeIf(k -> k.intent.equals(intent));
      if (fences.isEmpty()) lm.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location fix) {
      for (Kept k : snapshot()) {
        float[] d = new float[1];
        Location.distanceBetween(k.fence.lat, k.fence.lng, fix.getLatitude(), fix.getLongitude(), d);
        boolean inside = d[0] <= k.fence.radius;
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        boolean fire = k.inside == null ? (k.initialTrigger & transition) != 0 : k.inside != inside;
        k.inside = inside;
        if (fire && (k.fence.transitions & transition) != 0) {
          try {
            k.intent.send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, fix));
          } catch (PendingIntent.CanceledException ignored) {
            // the app cancelled it; nothing to deliver to
          }
        }
      }
    }

    private synchronized ArrayList<Kept> snapshot() {
      return new ArrayList<>(fences.values());
    }
  }
}
