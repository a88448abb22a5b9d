/*
 * Keeps the on-shift tracking state in one private SharedPreferences file, along with the calls
 * that act on it. save arms tracking and registerFence builds a circular enter/exit geofence from
 * the stored point. startHeartbeat schedules the periodic worker, and stopAll removes the fence,
 * cancels the worker and clears the prefs. post sends one event and applies the reply: it either
 * stores a new boundary and re-registers the fence, or stops everything. registerFence and post
 * return early unless save's running flag is present, so once stopAll has cleared the prefs they
 * do nothing.
 */
package uk.fennerel.butterflybakers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Shared state + the POST logic used by the geofence receiver, its post worker
 * and the heartbeat worker. Every component here works from SharedPreferences
 * on its own.
 */
final class GeoStore {
  static final String TAG = "ShiftGeofence";
  private static final String PREFS = "shift_geofence";
  /**
   * A single fixed request id means each registration replaces the earlier fence instead of adding
   * a second one.
   */
  private static final String FENCE_ID = "kitchen";
  /**
   * startHeartbeat and stopAll share this unique work name, so the cancel reaches the same
   * periodic job.
   */
  static final String HEARTBEAT = "shift-heartbeat";
  // Smallest radius the fence is registered with.
  private static final float MIN_FENCE_M = 20f;

  private GeoStore() {}

  static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean running(Context c) {
    return prefs(c).getBoolean("running", false);
  }

  static void save(Context c, double lat, double lng, double radius, String token, String apiBase) {
    // SharedPreferences has no double type, so coordinates are stored as raw long bits and decoded
    // with longBitsToDouble. The radius is narrowed to a float.
    prefs(c).edit()
        .putBoolean("running", true)
        .putLong("lat", Double.doubleToRawLongBits(lat))
        .putLong("lng", Double.doubleToRawLongBits(lng))
        .putFloat("radius", (float) radius)
        .putString("token", token)
        .putString("api", apiBase)
        .apply();
  }

  static boolean hasFine(Context c) {
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static boolean hasBackground(Context c) {
    // Before Android 10 there is no separate background permission, so fine location stands in for
    // it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasFine(c);
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private static PendingIntent fenceIntent(Context c) {
    Intent i = new Intent(c.getApplicationContext(), GeofenceReceiver.class);
    // From Android 12 the intent must be mutable so that Play services can add the geofencing
    // event extras.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    // The same request code and target return the same PendingIntent on every call, which lets
    // stopAll remove the fence registered here.
    return PendingIntent.getBroadcast(c.getApplicationContext(), 7, i, flags);
  }

  /** Registers (or replaces) the boundary fence from persisted prefs. */
  static Task<Void> registerFence(Context c) {
    // Returns null instead of a Task when tracking is off or fine location is missing, so callers
    // must handle null.
    if (!running(c) || !hasFine(c)) return null;
    SharedPreferences p = prefs(c);
    double lat = Double.longBitsToDouble(p.getLong("lat", 0L));
    double lng = Double.longBitsToDouble(p.getLong("lng", 0L));
    // A missing radius defaults to 100 m, and any smaller value is raised to the minimum. For
    // example, a stored 5 m becomes a 20 m fence.
    float radius = Math.max(p.getFloat("radius", 100f), MIN_FENCE_M);

    Geofence fence = new Geofence.Builder()
        .setRequestId(FENCE_ID)
        .setCircularRegion(lat, lng, radius)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
        .build();

    GeofencingRequest req = new GeofencingRequest.Builder()
        .setInitialTrigger(0) // don't fire on register
        .addGeofence(fence)
        .build();

    GeofencingClient client = LocationServices.getGeofencingClient(c.getApplicationContext());
    // Failures are only logged here. The returned Task still lets a caller observe the outcome.
    return client.addGeofences(req, fenceIntent(c))
        .addOnFailureListener(e -> Log.w(TAG, "addGeofences failed: " + e.getMessage()));
  }

  /** Keeps the periodic heartbeat alive. */
  static void startHeartbeat(Context c) {
    // 15 minutes is WorkManager's minimum periodic interval, and each run waits for a connected
    // network.
    PeriodicWorkRequest work =
        new PeriodicWorkRequest.Builder(HeartbeatWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
    // KEEP leaves an already scheduled heartbeat alone, so repeated calls, for example after boot,
    // do not reset its timing.
    WorkManager.getInstance(c.getApplicationContext())
        .enqueueUniquePeriodicWork(HEARTBEAT, ExistingPeriodicWorkPolicy.KEEP, work);
  }

  static void stopAll(Context c) {
    Context app = c.getApplicationContext();
    // Each teardown step is guarded separately, so a failure removing the fence still lets the
    // heartbeat be cancelled and the prefs cleared.
    try {
      LocationServices.getGeofencingClient(app).removeGeofences(fenceIntent(app));
    } catch (Exception ignored) {}
    try {
      WorkManager.getInstance(app).cancelUniqueWork(HEARTBEAT);
    } catch (Exception ignored) {}
    // Clearing the prefs drops the running flag, which turns later posts and fence registrations
    // into no-ops.
    prefs(app).edit().clear().apply();
  }

  /**
   * A checked marker for failures worth retrying: HTTP 5xx, HTTP 429 and I/O errors.
   */
  static final class RetryLater extends Exception {
    RetryLater(String m) { super(m); }
  }

  /**
   * POSTs a boundary/heartbeat event and applies whatever boundary the server
   * hands back. Returns a short status for diagnostics. Throws RetryLater on
   * transient failures so the WorkManager caller can back off and retry.
   */
  static String post(Context c, String type, Location loc, long at) throws RetryLater {
    SharedPreferences p = prefs(c);
    String token = p.getString("token", null);
    String api = p.getString("api", null);
    // Returns off without any network call when tracking is stopped or the token or API base is
    // missing.
    if (!running(c) || token == null || api == null) return "off";

    HttpURLConnection conn = null;
    try {
      JSONObject body = new JSONObject();
      body.put("type", type);
      body.put("at", at);
      if (loc != null) {
        body.put("lat", loc.getLatitude());
        body.put("lng", loc.getLongitude());
        if (loc.hasAccuracy()) body.put("accuracyM", loc.getAccuracy());
      } else {
        body.put("geoError", "no_fix");
      }

      conn = (HttpURLConnection) new URL(api + "/attendance/me/geo-event").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }

      // 401 or 403 stops all tracking, and 5xx or 429 throw RetryLater. Other 4xx codes return
      // refused without a retry, and any code below 400 has its body parsed as JSON.
      int code = conn.getResponseCode();
      if (code == 401 || code == 403) {
        // Session over: stop watching instead of retrying.
        stopAll(c);
        return "signed_out";
      }
      if (code >= 500 || code == 429) throw new RetryLater("HTTP " + code);
      if (code >= 400) return "refused"; // other client errors are not retried

      String text;
      // The \A delimiter makes next() return the whole stream as one token. An empty body becomes
      // {} so the defaults below apply.
      try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
        text = s.hasNext() ? s.next() : "{}";
      }
      JSONObject res = new JSONObject(text);

      // A missing watch flag counts as true. Only an explicit false stops tracking, and then did
      // is returned.
      if (!res.optBoolean("watch", true)) {
        stopAll(c);
        return res.optString("did", "none");
      }

      JSONObject pin = res.optJSONObject("pin");
      // A pin is applied only when both coordinates are present and non-null. radiusM defaults to
      // 100.
      if (pin != null && !pin.isNull("lat") && !pin.isNull("lng")) {
        double lat = pin.getDouble("lat");
        double lng = pin.getDouble("lng");
        float radius = (float) pin.optDouble("radiusM", 100);
        double curLat = Double.longBitsToDouble(p.getLong("lat", 0L));
        double curLng = Double.longBitsToDouble(p.getLong("lng", 0L));
        // The check uses exact equality against the stored values, with a stored radius defaulting
        // to 0. Any difference rewrites the prefs and re-registers the fence, while an identical
        // pin leaves it untouched.
        float curRadius = p.getFloat("radius", 0f);
        if (lat != curLat || lng != curLng || radius != curRadius) {
          p.edit()
              .putLong("lat", Double.doubleToRawLongBits(lat))
              .putLong("lng", Double.doubleToRawLongBits(lng))
              .putFloat("radius", radius)
              .apply();
          // registerFence reads the values just written. apply updates the in-memory prefs at
          // once, so the new boundary is used.
          registerFence(c);
          Log.i(TAG, "boundary updated to " + radius + " m");
        }
      }
      Log.i(TAG, type + " -> " + res.optString("did"));
      return res.optString("did", "none");
    } catch (RetryLater r) {
      // Rethrown unchanged because RetryLater is an Exception, and the generic handler below would
      // otherwise swallow it.
      throw r;
    } catch (IOException e) {
      // Network and stream errors, including the 20 s connect or read timeouts, are treated as
      // transient.
      throw new RetryLater(e.getMessage());
    } catch (Exception e) {
      Log.w(TAG, "post failed: " + e);
      // Any other error, such as a malformed JSON reply, is logged and reported as error without a
      // retry.
      return "error";
    } finally {
      // The connection is released on every path, including returns and throws.
      if (conn != null) conn.disconnect();
    }
  }
}
