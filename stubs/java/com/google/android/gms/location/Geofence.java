// Stand-in for Google Play services location (see README, stubs/): a circular fence.
package com.google.android.gms.location;

public final class Geofence {
  public static final long NEVER_EXPIRE = -1L;
  public static final int GEOFENCE_TRANSITION_ENTER = 1;
  public static final int GEOFENCE_TRANSITION_EXIT = 2;

  final String requestId;
  final double lat;
  final double lng;
  final float radius;
  final int transitions;

  private Geofence(Builder b) {
    requestId = b.requestId;
    lat = b.lat;
    lng = b.lng;
    radius = b.radius;
    transitions = b.transitions;
  }

  public static final class Builder {
    private String requestId;
    private double lat;
    private double lng;
    private float radius;
    private int transitions;

    public Builder setRequestId(String id) {
      requestId = id;
      return this;
    }

    public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
      lat = latitude;
      lng = longitude;
      radius = radiusMeters;
      return this;
    }

    /** Fences here live until removed; only NEVER_EXPIRE is passed. */
    public Builder setExpirationDuration(long millis) {
      return this;
    }

    public Builder setTransitionTypes(int types) {
      transitions = types;
      return this;
    }

    /**
     * build checks nothing here, whereas Play services throws IllegalArgumentException when the
     * request ID, region, transition types or expiration are unset.
     */
    public Geofence build() {
      return new Geofence(this);
    }
  }
}
