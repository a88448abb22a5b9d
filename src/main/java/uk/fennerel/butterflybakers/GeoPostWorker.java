/*
 * Rebuilds one boundary event from the work input and posts it through GeoStore.post. A RetryLater
 * from that call becomes a WorkManager retry until the attempt limit is reached.
 */
package uk.fennerel.butterflybakers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** One-shot that posts a single boundary event, retrying on transient failures. */
public class GeoPostWorker extends Worker {
  public GeoPostWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Data in = getInputData();
    String type = in.getString("type");
    // Input with no type is finished as a success, so it is never retried.
    if (type == null) return Result.success();

    Location loc = null;
    // Only the presence of a latitude decides whether a location is sent. Without one, post sends
    // geoError no_fix in place of coordinates.
    if (in.hasKeyWithValueOfType("lat", Double.class)) {
      loc = new Location("geofence");
      loc.setLatitude(in.getDouble("lat", 0));
      loc.setLongitude(in.getDouble("lng", 0));
      if (in.hasKeyWithValueOfType("acc", Float.class)) loc.setAccuracy(in.getFloat("acc", 0));
    }

    try {
      GeoStore.post(getApplicationContext(), type, loc, in.getLong("at", System.currentTimeMillis()));
      return Result.success();
    } catch (GeoStore.RetryLater retry) {
      // Attempt counts start at 0, so runs 0 to 19 ask for a retry and run 20 gives up as a
      // failure.
      return getRunAttemptCount() < 20 ? Result.retry() : Result.failure();
    }
  }
}
