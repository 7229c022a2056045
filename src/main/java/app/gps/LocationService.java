package app.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Position fixes from the platform's LocationManager (GPS, else the network provider). Each
 * call of from() gives a view on the same service; stop() ends the updates that the last start()
 * began, whichever screen started them.
 */
public class LocationService {

    /** The registration of the running updates, so that any later from(...).stop() ends it. */
    private static android.location.LocationListener running;

    private final LocationManager manager;

    private LocationService(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationService from(Context context) {
        return new LocationService(context);
    }

    /** The location part of the service (this service only has that part). */
    public LocationService location() {
        return this;
    }

    /** The state of the device's location (this service itself answers isEnabled). */
    public LocationService state() {
        return this;
    }

    /** True when GPS or the network provider is switched on. */
    public boolean isEnabled() {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The updates use the service's settings as they are. */
    public LocationService configure() {
        return this;
    }

    /**
     * Starts updates on the main thread from every enabled provider and hands each fix to the
     * listener. Without location permission nothing starts.
     */
    public void start(final LocationListener listener) {
        stop();
        running = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationUpdated(location);
            }
        };
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, running, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (running != null) {
            manager.removeUpdates(running);
            running = null;
        }
    }

    /** The newest fix any provider still knows, or null. */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return best;
    }
}
