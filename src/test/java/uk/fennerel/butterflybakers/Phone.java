package uk.fennerel.butterflybakers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the phone's and the web page's part around the app under Robolectric: boots MainActivity,
 * sends plugin calls through Capacitor's androidBridge, answers permission prompts, gives GPS fixes,
 * sends broadcasts and runs due background work as the job scheduler would, with the network up.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  final MainActivity activity;
  private final WebView webView;
  private String lastReply;
  private int callbackId;
  private int logsSeen;
  private ShadowActivity.PermissionsRequest answered;
  private final Map<String, String> workSeen = new HashMap<>();

  Phone() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    settle();
  }

  /** Sends a call as the web page does; returns the reply, or null while it is pending. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    JSONObject msg = new JSONObject().put("callbackId", String.valueOf(++callbackId))
        .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    settle();
    return reply();
  }

  /** The reply the page got since the last one read, or null. */
  JSONObject reply() throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js == null || js.equals(lastReply)) return null;
    lastReply = js;
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** Answers the open permission prompt as the system does; false when none is open. */
  boolean answerPermission(boolean allow) {
    ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
    if (req == null || req == answered) return false;
    answered = req;
    int[] results = new int[req.requestedPermissions.length];
    Arrays.fill(results, allow ? 0 : -1);
    if (allow) grant(req.requestedPermissions);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
        Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            req.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    settle();
    return true;
  }

  void grant(String... permissions) {
    shadowOf(app).grantPermissions(permissions);
  }

  /** A GPS fix taken ageMs ago. */
  void fix(double lat, double lng, float accuracy, long ageMs) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis() - ageMs);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    settle();
  }

  void broadcast(String action) {
    app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
    settle();
  }

  /** Lets the heartbeat's period pass, then runs the work that is due. */
  void heartbeat() throws Exception {
    for (WorkInfo w : works()) {
      if (w.getTags().contains(HeartbeatWorker.class.getName()) && w.getState() == WorkInfo.State.ENQUEUED) {
        onWorkerThread(() -> WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(w.getId()));
      }
    }
    runDueWork();
  }

  /** Runs the work that is due with the network up, off the main thread as the job scheduler does. */
  void runDueWork() throws Exception {
    for (WorkInfo w : works()) {
      if (w.getState() != WorkInfo.State.ENQUEUED) continue;
      onWorkerThread(() -> WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(w.getId()));
    }
  }

  List<WorkInfo> works() throws Exception {
    return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get();
  }

  /** The work whose state changed, and the app's log lines, since the last call. */
  List<String> news() throws Exception {
    List<String> out = new ArrayList<>();
    for (WorkInfo w : works()) {
      String name = w.getTags().stream().filter(t -> t.startsWith(app.getPackageName())).findFirst().get();
      String state = w.getState() + " (attempts " + w.getRunAttemptCount() + ")";
      if (!state.equals(workSeen.put(w.getId().toString(), state))) {
        out.add("work " + name.substring(name.lastIndexOf('.') + 1) + ": " + state);
      }
    }
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(GeoStore.TAG);
    for (; logsSeen < logs.size(); logsSeen++) out.add("log " + logs.get(logsSeen).msg);
    return out;
  }

  /** Idles Capacitor's plugin thread and the main thread until neither has anything left. */
  void settle() {
    for (int i = 0; i < 4; i++) {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void onWorkerThread(Runnable r) throws Exception {
    Thread t = new Thread(r, "worker");
    t.start();
    t.join();
    settle();
  }
}
