// Stand-in for Google Play services location (see README, stubs/): fixes from the phone's GPS
// provider through LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FusedLocationProviderClient {
  private final LocationManager lm;

  FusedLocationProviderClient(Context app) {
    lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Location> getLastLocation() {
    return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
  }

  /** The last fix when it is no older than the request's max update age, else null. */
  public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
    Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    boolean fresh = last != null && System.currentTimeMillis() - last.getTime() <= request.maxUpdateAgeMillis;
    return Tasks.forResult(fresh ? last : null);
  }
}
