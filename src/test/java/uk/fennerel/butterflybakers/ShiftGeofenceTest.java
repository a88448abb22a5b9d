/*
 * Drives the ShiftGeofence plugin end to end through Phone, with a fresh Phone for each test
 * because it is a field initializer. Posts go to one of three targets. OFF is a local port where
 * posting fails as a network error. api() is a server inside the test that answers with the code
 * and body fields and records each request in posts. standIn() is a node process whose lines in
 * the events file show what it received. end() stops whichever server a test started.
 */
package uk.fennerel.butterflybakers;

import static androidx.work.WorkInfo.State.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShiftGeofenceTest {
  private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
  /**
   * Posting to this target fails as a network error and is retried, so post jobs aimed here stay
   * ENQUEUED.
   */
  private static final String OFF = "http://127.0.0.1:9";
  private static final double LAT = 51.5;

  private final Phone p = new Phone();
  private HttpServer http;
  /**
   * These are what api() answers every request with; tests change them between steps to choose the
   * outcome of the next post.
   */
  private int code = 200;
  private String body = "{}";
  /**
   * Each request api() received, as the Authorization header, a space and the body, e.g. Bearer t1
   * {...}.
   */
  private final List<String> posts = new ArrayList<>();
  private Process node;
  private File state;
  private File events;

  @After
  public void end() {
    if (http != null) http.stop(0);
    if (node != null) node.destroy();
  }

  private String call(String method, String options) throws Exception {
    var r = p.call("ShiftGeofence", method, options);
    // Folds the reply into one string: the data on success ("" when there is none, as for stop),
    // the error message on failure, or null while the call is pending.
    return r == null ? null : r.getBoolean("success") ? r.optString("data") : r.getJSONObject("error").getString("message");
  }

  private String start(String api, String radius) throws Exception {
    // Builds the options in the lenient form org.json reads, with unquoted keys and single quotes;
    // radius is an extra fragment such as ",radiusM:5" placed before the closing brace.
    return call("start", "{lat:" + LAT + ",lng:0,token:'t1',api:'" + api + "'" + radius + "}");
  }

  private void shift(String api) throws Exception {
    p.grant(FINE, "android.permission.ACCESS_BACKGROUND_LOCATION");
    assertEquals("{\"ok\":true}", start(api, ""));
    p.runDueWork(); // the heartbeat's first run re-arms the fence
  }

  /** A server inside the test that answers every request with code and body, recording each. */
  private String api() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", x -> {
      posts.add(x.getRequestHeaders().getFirst("Authorization") + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
      // A length of -1 tells HttpServer to send no body, which is how the empty-reply case is
      // produced.
      x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
      x.getResponseBody().write(body.getBytes(UTF_8));
      x.close();
    });
    http.start();
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** The attendance stand-in, on a free port, with the pin at LAT, 0. */
  private String standIn() throws Exception {
    state = File.createTempFile("state", ".json");
    events = File.createTempFile("events", ".log");
    pin(100, true);
    node = new ProcessBuilder("node", "stubs/server/attendance-server.js", "0", state.getPath()).redirectOutput(events).start();
    // Waits at most 100 × 50 ms = 5 s for that first line.
    for (int i = 0; i < 100 && events.length() == 0; i++) Thread.sleep(50);
    return lastEvent().substring(lastEvent().indexOf("http"));
  }

  private void pin(int radius, boolean watch) throws Exception {
    Files.writeString(state.toPath(), "{\"tokens\":[\"t1\"],\"pin\":{\"lat\":" + LAT + ",\"lng\":0,\"radiusM\":"
        + radius + "},\"watch\":" + watch + "}");
  }

  private String lastEvent() throws Exception {
    List<String> lines = Files.readAllLines(events.toPath());
    return lines.get(lines.size() - 1);
  }

  /** Fixes at these distances north of the pin, in metres; then runs the work they cause. */
  private void walk(double... metres) throws Exception {
    // 111195 m is about one degree of latitude, so 150 m north gives 51.5 + 0.001349 = 51.501349,
    // which the exit event in crossingsArePostedWithTheToken matches; every fix is 5 m accurate
    // and taken now.
    for (double m : metres) p.fix(LAT + m / 111195, 0, 5, 0);
    p.runDueWork();
  }

  private long count(WorkInfo.State s, Class<?> worker) throws Exception {
    // WorkManager tags each request with its worker's class name, and that tag is what selects the
    // jobs here.
    return p.works().stream().filter(w -> w.getState() == s && w.getTags().contains(worker.getName())).count();
  }

  // One test a job

  @Test
  public void bridgeStartsWithBothPlugins() {
    assertNotNull(p.activity.getBridge().getPlugin("PosPrinter"));
    assertNotNull(p.activity.getBridge().getPlugin("ShiftGeofence"));
  }

  @Test
  public void statusReportsPermissionsAndSession() throws Exception {
    assertEquals("{\"fine\":false,\"background\":false,\"running\":false}", call("status", "{}"));
    shift(OFF);
    assertEquals("{\"fine\":true,\"background\":true,\"running\":true}", call("status", "{}"));
  }

  @Test
  public void requestPermissionAsksFineThenBackgroundAndResolvesEitherWay() throws Exception {
    // The reply is null because the call waits on the system prompt until answerPermission settles
    // it.
    assertNull(call("requestPermission", "{}"));
    p.answerPermission(false);
    assertEquals("{\"fine\":false,\"background\":false}", p.reply().optString("data"));
    call("requestPermission", "{}");
    assertTrue(p.answerPermission(true));
    // Fine location is asked for first, then background in a second prompt, and the call resolves
    // only after both are answered.
    assertTrue(p.answerPermission(true));
    assertEquals("{\"fine\":true,\"background\":true}", p.reply().optString("data"));
  }

  @Test
  public void startSavesSessionAndRegistersFenceAndHeartbeat() throws Exception {
    shift(OFF);
    assertTrue(GeoStore.running(p.app));
    assertEquals(1, count(ENQUEUED, HeartbeatWorker.class));
    // The first fix puts the fence inside; 150 m north is past the default radius, so the exit
    // queues one post, which stays ENQUEUED because OFF fails.
    walk(0, 150);
    assertEquals(1, count(ENQUEUED, GeoPostWorker.class));
  }

  @Test
  public void stopRemovesFenceCancelsHeartbeatAndClearsSession() throws Exception {
    shift(OFF);
    walk(0);
    assertEquals("", call("stop", "{}"));
    walk(150);
    assertFalse(GeoStore.running(p.app));
    assertEquals(1, count(CANCELLED, HeartbeatWorker.class));
    assertTrue(shadowOf(p.app).getBroadcastIntents().isEmpty()); // no fence left to cross
  }

  @Test
  public void crossingsArePostedWithTheToken() throws Exception {
    shift(standIn());
    walk(0, 150);
    // The regex pins the posted token, type, coordinates and the fix's 5 m accuracy; only at
    // varies.
    assertTrue(lastEvent().matches("event token=t1 type=exit at=\\d+ lat=51.50134\\d* lng=0 accuracyM=5"));
    walk(10);
    assertTrue(lastEvent().contains("type=enter"));
    for (WorkInfo w : p.works()) assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
  }

  @Test
  public void postOutcomesRetryRefuseOrSignOut() throws Exception {
    shift(api());
    code = 503;
    walk(0, 150);
    assertEquals(1, count(ENQUEUED, GeoPostWorker.class));
    code = 404;
    // A 404 ends the job as SUCCEEDED without ending the session.
    p.runDueWork();
    assertEquals(1, count(SUCCEEDED, GeoPostWorker.class));
    assertTrue(GeoStore.running(p.app));
    code = 403;
    // Coming back inside posts an enter; its 403 clears the session and cancels the heartbeat.
    walk(0);
    assertFalse(GeoStore.running(p.app));
    assertEquals(1, count(CANCELLED, HeartbeatWorker.class));
  }

  @Test
  public void serverRepliesMovePinOrEndShift() throws Exception {
    shift(standIn());
    walk(0, 150);
    assertFalse(p.news().stream().anyMatch(l -> l.contains("boundary updated")));
    pin(300, true);
    // The enter's reply carries the 300 m pin, which the app logs as a boundary update.
    walk(0);
    assertTrue(p.news().contains("log boundary updated to 300.0 m"));
    // With a 300 m fence, 250 m stays inside and only 350 m crosses out.
    walk(250, 350);
    assertTrue(lastEvent().contains("type=exit"));
    pin(300, false);
    // watch false in the reply to the heartbeat's post ends the session.
    p.heartbeat();
    assertFalse(GeoStore.running(p.app));
  }

  @Test
  public void heartbeatPostsCurrentFix() throws Exception {
    shift(standIn());
    walk(20);
    p.heartbeat();
    assertTrue(lastEvent().contains("type=heartbeat"));
  }

  @Test
  public void bootRearmsLiveSession() throws Exception {
    p.grant(FINE);
    GeoStore.save(p.app, LAT, 0, 100, "t1", OFF);
    p.broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(1, count(ENQUEUED, HeartbeatWorker.class));
    walk(0, 150);
    assertEquals(1, count(ENQUEUED, GeoPostWorker.class));
  }

  // The rules the jobs rest on

  @Test
  public void startRejectsMissingFieldsAndOkNeedsPermissions() throws Exception {
    // Each set lacks one field (lat, lng or api) or has an empty token.
    for (String o : new String[] {"{lng:0,token:'t',api:'a'}", "{lat:0,token:'t',api:'a'}",
        "{lat:0,lng:0,token:'',api:'a'}", "{lat:0,lng:0,token:'t'}"}) {
      assertEquals("lat, lng, token and api are required", call("start", o));
    }
    // Without location permission, start still saves the session but reports ok:false.
    assertEquals("{\"ok\":false}", start(OFF, ""));
    assertTrue(GeoStore.running(p.app));
    p.grant(FINE);
    // Fine location alone is not enough; ok also needs background location.
    assertEquals("{\"ok\":false}", start(OFF, ""));
  }

  @Test
  public void fenceRadiusHasFloorAndDefault() throws Exception {
    shift(OFF);
    start(OFF, ",radiusM:5");
    // A radius of 5 m is raised to a floor above 15 m, so the 15 m fix does not cross.
    walk(0, 15);
    start(OFF, "");
    // With no radius given, the default applies: 90 m stays inside and 110 m below crosses, so the
    // default lies between them.
    walk(0, 90);
    assertEquals(0, count(ENQUEUED, GeoPostWorker.class));
    walk(110);
    assertEquals(1, count(ENQUEUED, GeoPostWorker.class));
  }

  @Test
  public void postRetriesOn429AndNetworkFailureSignsOutOn401AndReadsEmptyReply() throws Exception {
    shift(api());
    body = "";
    assertEquals("none", GeoStore.post(p.app, "exit", null, 1));
    code = 429;
    assertThrows(GeoStore.RetryLater.class, () -> GeoStore.post(p.app, "exit", null, 1));
    code = 401;
    assertEquals("signed_out", GeoStore.post(p.app, "exit", null, 1));
    assertFalse(GeoStore.running(p.app));
    GeoStore.save(p.app, LAT, 0, 100, "t1", OFF);
    // OFF gives a network failure, which is retried like a 429.
    assertThrows(GeoStore.RetryLater.class, () -> GeoStore.post(p.app, "exit", null, 1));
  }

  private UUID enqueuePost(Data data) throws Exception {
    var r = new OneTimeWorkRequest.Builder(GeoPostWorker.class).setInputData(data).build();
    WorkManager.getInstance(p.app).enqueue(r);
    // Runs the job once straight away; the returned id lets the test follow its state.
    p.runDueWork();
    return r.getId();
  }

  private WorkInfo state(UUID id) throws Exception {
    return WorkManager.getInstance(p.app).getWorkInfoById(id).get();
  }

  @Test
  public void postWorkerDropsUntypedJobPostsNoFixAndGivesUpAfter20Attempts() throws Exception {
    shift(api());
    // Data.EMPTY has no type, so the job is dropped as SUCCEEDED without posting.
    assertEquals(SUCCEEDED, state(enqueuePost(Data.EMPTY)).getState());
    assertTrue(posts.isEmpty());
    code = 500;
    UUID id = enqueuePost(new Data.Builder().putString("type", "exit").putLong("at", 1).build());
    // No fix was given, so the body carries geoError no_fix instead of a location.
    assertEquals("Bearer t1 {\"type\":\"exit\",\"at\":1,\"geoError\":\"no_fix\"}", posts.get(0));
    for (int i = 0; i < 25 && state(id).getState() == ENQUEUED; i++) p.runDueWork();
    assertEquals(FAILED, state(id).getState());
    // There are 21 posts: the first run plus 20 reruns before the job reports FAILED; the loop's
    // limit of 25 only bounds the wait.
    assertEquals(21, posts.size());
  }

  @Test
  public void heartbeatEndsWithoutSessionAndOnlyRearmsWithoutBackground() throws Exception {
    GeoStore.startHeartbeat(p.app);
    p.heartbeat();
    assertEquals(1, count(CANCELLED, HeartbeatWorker.class));
    p.grant(FINE);
    GeoStore.save(p.app, LAT, 0, 100, "t1", api());
    GeoStore.startHeartbeat(p.app);
    p.fix(LAT, 0, 5, 0);
    // Without background permission, this run only re-arms the fence, as the exit below shows, and
    // posts nothing.
    p.heartbeat();
    walk(0, 150);
    assertEquals(1, posts.size()); // the exit, and no heartbeat
    assertTrue(posts.get(0).contains("exit"));
  }

  @Test
  public void heartbeatUsesLastFixOnlyUnderTenMinutesOld() throws Exception {
    shift(api());
    p.fix(LAT, 0, 5, 5 * 60000);
    p.heartbeat();
    // The shift's first heartbeat run had no fix, so this single post comes from the 5-minute-old
    // fix.
    assertEquals(1, posts.size());
    // At 11 minutes the fix is too old, so no heartbeat is posted even though a fix exists.
    p.fix(LAT, 0, 5, 11 * 60000);
    p.heartbeat();
    assertEquals(1, posts.size());
  }

  @Test
  public void bootReceiverIgnoresOtherBroadcastsAndDeadSessions() throws Exception {
    p.grant(FINE);
    p.broadcast(Intent.ACTION_BOOT_COMPLETED);
    GeoStore.save(p.app, LAT, 0, 100, "t1", OFF);
    // The broadcast is sent straight to BootReceiver with a live session saved, so the empty work
    // list shows the receiver ignores actions other than boot completed.
    p.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(p.app, BootReceiver.class));
    p.settle();
    assertTrue(p.works().isEmpty());
  }

  @Test
  public void crossingAfterSessionEndedIsIgnored() throws Exception {
    shift(OFF);
    walk(0);
    // Clears the session behind the plugin's back while the fence stays armed, so the exit still
    // fires but finds no session.
    GeoStore.prefs(p.app).edit().clear().apply();
    walk(150);
    assertEquals(1, p.works().size()); // the heartbeat alone
  }
}
