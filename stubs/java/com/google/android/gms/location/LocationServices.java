// Stand-in for Google Play services location (see README, stubs/): hands out the clients, which
// work from the phone's own LocationManager instead of the Play services app.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static GeofencingClient getGeofencingClient(Context context) {
    return new GeofencingClient(context.getApplicationContext());
  }

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context.getApplicationContext());
  }
}
