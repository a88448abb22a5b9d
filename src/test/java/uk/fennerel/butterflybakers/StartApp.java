/*
 * Reads the calls file line by line, skipping blank lines and lines starting with #, and feeds
 * each line to one Phone. allow and deny answer the open prompt, fix sends a GPS fix, broadcast
 * sends an action and heartbeat runs the heartbeat. Any other line is plugin.method with optional
 * JSON options. After each line it prints any reply, runs due work and prints Phone.news().
 */
package uk.fennerel.butterflybakers;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches MainActivity in Robolectric, then plays each line of the calls file
 * named by -Dcalls as the web page or the phone would (see README), printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void run() throws Exception {
    Phone phone = new Phone();
    System.out.println("bridge started; plugins: PosPrinter "
        + (phone.activity.getBridge().getPlugin("PosPrinter") != null ? "registered" : "MISSING")
        + ", ShiftGeofence "
        + (phone.activity.getBridge().getPlugin("ShiftGeofence") != null ? "registered" : "MISSING"));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      // Splits at the first run of whitespace only, so the options after the command keep their
      // spaces; w has length 1 for a bare command.
      String[] w = line.split("\\s+", 2);
      JSONObject reply = null;
      switch (w[0]) {
        case "allow":
        case "deny":
          if (!phone.answerPermission(w[0].equals("allow"))) System.out.println("  (no permission prompt open)");
          reply = phone.reply();
          break;
        case "fix":
          String[] f = w[1].split("\\s+");
          // A fix line takes lat, lng and an optional accuracy, with 10 m when it is left out, and
          // the fix is always taken now; e.g. "fix 51.5 0" gives accuracy 10.
          phone.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f.length > 2 ? Float.parseFloat(f[2]) : 10f, 0);
          break;
        case "broadcast":
          phone.broadcast(w[1]);
          break;
        case "heartbeat":
          phone.heartbeat();
          break;
        default:
          String[] call = w[0].split("\\.", 2);
          // For example, "ShiftGeofence.status" calls status with options {}. A null reply means
          // the call is pending, for instance behind a prompt, and a later allow or deny line
          // picks it up through reply().
          reply = phone.call(call[0], call[1], w.length > 1 ? w[1] : "{}");
          if (reply == null) System.out.println("  (waiting)");
      }
      if (reply != null) {
        // optString with the default "" plus trim prints a bare "resolved" when there is no data.
        System.out.println("  " + (reply.getBoolean("success")
            ? ("resolved " + reply.optString("data", "")).trim()
            : "rejected: " + reply.getJSONObject("error").optString("message")));
      }
      // Phone.heartbeat has run the due work already.
      if (!w[0].equals("heartbeat")) phone.runDueWork();
      for (String news : phone.news()) System.out.println("  " + news);
    }
  }
}
