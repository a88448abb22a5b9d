/*
 * Turns a geofence broadcast into a one-shot GeoPostWorker job. Events that carry an error, or
 * that arrive while tracking is off, are dropped. Otherwise the transition is mapped to enter or
 * exit, and the crossing time and triggering location are packed into the work input. The job is
 * then queued to run once a network is connected.
 */
package uk.fennerel.butterflybakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.concurrent.TimeUnit;

/**
 * Fires when the kiosk crosses the boundary. Enqueues a one-shot
 * WorkManager job so the POST survives process death and retries on no-network.
 */
public class GeofenceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
    // Nothing is queued when the event is missing or reports an error, or when tracking has
    // stopped.
    if (ev == null || ev.hasError() || !GeoStore.running(context)) return;

    int t = ev.getGeofenceTransition();
    String type = t == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter"
        : t == Geofence.GEOFENCE_TRANSITION_EXIT ? "exit" : null;
    if (type == null) return;

    // The time is taken here, at the crossing, so a delayed or retried post still reports when it
    // happened.
    Data.Builder db = new Data.Builder().putString("type", type).putLong("at", System.currentTimeMillis());
    Location l = ev.getTriggeringLocation();
    if (l != null) {
      // These keys match the ones GeoPostWorker reads. When no triggering location is available
      // they are left out, and the worker sends no coordinates.
      db.putDouble("lat", l.getLatitude()).putDouble("lng", l.getLongitude());
      if (l.hasAccuracy()) db.putFloat("acc", l.getAccuracy());
    }

    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GeoPostWorker.class)
        .setInputData(db.build())
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build();
    WorkManager.getInstance(context.getApplicationContext()).enqueue(work);
    Log.i(GeoStore.TAG, "boundary " + type);
  }
}
