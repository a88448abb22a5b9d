package uk.fennerel.butterflybakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the tracker after a reboot or app upgrade. Only does anything if an
 * on-shift session was live when the process died — otherwise it's a no-op.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Only boot and this app's own upgrade get through; any other broadcast is ignored.
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    // Without a live session there is nothing to restore.
    if (!GeoStore.running(context)) return;
    GeoStore.registerFence(context);
    GeoStore.startHeartbeat(context);
  }
}
