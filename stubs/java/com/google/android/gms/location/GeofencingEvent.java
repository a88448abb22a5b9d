// Stand-in for Google Play services location (see README, stubs/): reads back the event that
// GeofencingClient puts on the fence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class GeofencingEvent {
  static final String EXTRA_TRANSITION = "com.google.android.gms.location.transition";
  static final String EXTRA_LOCATION = "com.google.android.gms.location.location";

  private final int transition;
  private final Location location;

  private GeofencingEvent(int transition, Location location) {
    this.transition = transition;
    this.location = location;
  }

  /** Null for an intent that carries no event. */
  public static GeofencingEvent fromIntent(Intent intent) {
    if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) return null;
    return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), intent.getParcelableExtra(EXTRA_LOCATION));
  }

  /** This stand-in sends transitions only, never an error event. */
  public boolean hasError() {
    return false;
  }

  public int getGeofenceTransition() {
    return transition;
  }

  public Location getTriggeringLocation() {
    return location;
  }
}
