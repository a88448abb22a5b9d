// Stand-in for Google Play services location (see README, stubs/): fences to add, with the
// transitions that fire on the first fix after registering.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
  final List<Geofence> fences;
  final int initialTrigger;

  private GeofencingRequest(Builder b) {
    fences = new ArrayList<>(b.fences);
    initialTrigger = b.initialTrigger;
  }

  public static final class Builder {
    private final List<Geofence> fences = new ArrayList<>();
    private int initialTrigger;

    public Builder setInitialTrigger(int trigger) {
      initialTrigger = trigger;
      return this;
    }

    public Builder addGeofence(Geofence fence) {
      fences.add(fence);
      return this;
    }

    public GeofencingRequest build() {
      return new GeofencingRequest(this);
    }
  }
}
