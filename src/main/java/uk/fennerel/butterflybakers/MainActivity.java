package uk.fennerel.butterflybakers;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the receipt-printer bridge before Capacitor boots the WebView.
    registerPlugin(PosPrinterPlugin.class);
    // Shift geofence bridge.
    registerPlugin(ShiftGeofencePlugin.class);
    // super.onCreate must stay last, because the bridge picks up only plugins registered before
    // it.
    super.onCreate(savedInstanceState);
  }
}
