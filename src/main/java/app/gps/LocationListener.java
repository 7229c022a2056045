package app.gps;

import android.location.Location;

/**
 * Receives each position fix while LocationService's updates run.
 */
public interface LocationListener {
    void onLocationUpdated(Location location);
}
