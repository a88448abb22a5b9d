// Stand-in for Google Play services location (see README, stubs/): how fresh a current fix must be.
package com.google.android.gms.location;

public final class CurrentLocationRequest {
  final long maxUpdateAgeMillis;

  private CurrentLocationRequest(long maxUpdateAgeMillis) {
    this.maxUpdateAgeMillis = maxUpdateAgeMillis;
  }

  public static final class Builder {
    private long maxUpdateAgeMillis = 60000;

    /** Only high accuracy is asked for, and the GPS provider is all this stand-in reads. */
    public Builder setPriority(int priority) {
      return this;
    }

    public Builder setMaxUpdateAgeMillis(long millis) {
      maxUpdateAgeMillis = millis;
      return this;
    }

    /** No new fix is waited for: the current fix is the phone's latest one, if fresh enough. */
    public Builder setDurationMillis(long millis) {
      return this;
    }

    public CurrentLocationRequest build() {
      return new CurrentLocationRequest(maxUpdateAgeMillis);
    }
  }
}
