package uk.fennerel.butterflybakers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * Best-effort backstop: every 15 minutes, capture a fresh position and post a
 * heartbeat.
 *
 * This runs only when the phone wakes it — it's not a guarantee, just a periodic
 * sample while alive.
 */
public class HeartbeatWorker extends Worker {
  public HeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context c = getApplicationContext();
    // stopAll also cancels this periodic work, so a heartbeat outliving its session ends itself.
    if (!GeoStore.running(c)) {
      GeoStore.stopAll(c);
      return Result.success();
    }
    // Re-arm the fence too, in case it was dropped (reboot/cleared data).
    GeoStore.registerFence(c);
    // A background fix needs background permission; without it the tick ends after the fence
    // refresh.
    if (!GeoStore.hasBackground(c)) return Result.success();

    Location l = null;
    try {
      FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(c);
      // Accepts a cached fix up to 2 minutes old, otherwise tries for up to 45 s; the 50 s await
      // leaves margin over that.
      CurrentLocationRequest req = new CurrentLocationRequest.Builder()
          .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
          .setMaxUpdateAgeMillis(120000)
          .setDurationMillis(45000)
          .build();
      l = Tasks.await(fused.getCurrentLocation(req, null), 50, TimeUnit.SECONDS);
      if (l == null) {
        Location last = Tasks.await(fused.getLastLocation(), 10, TimeUnit.SECONDS);
        // The fallback last-known fix is used only if it is under 10 minutes old.
        if (last != null && System.currentTimeMillis() - last.getTime() < 600000) l = last;
      }
    } catch (Exception ignored) {
      // no fix available
    }
    // Without a fix there is nothing to report.
    if (l == null) return Result.success();

    try {
      GeoStore.post(c, "heartbeat", l, System.currentTimeMillis());
    } catch (GeoStore.RetryLater r) {
      // next periodic tick will try again
    }
    // Always success, so the periodic work is never failed or sent into backoff.
    return Result.success();
  }
}
