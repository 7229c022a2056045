package app.lbs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * One position lookup from the network provider (cell towers and Wi-Fi) of the platform's
 * LocationManager. It starts when created, pauses and resumes with its screen, and reports once
 * to the callback: the position, or a failure when none came within the options' timeout.
 */
public class LocationProvider {
    private final LocationManager manager;
    private final LocationCallback callback;
    private final LocationOptions options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationResult result = new LocationResult();
            result.type = location.getProvider();
            result.latitude = Double.toString(location.getLatitude());
            result.longitude = Double.toString(location.getLongitude());
            finish(result);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            LocationResult result = new LocationResult();
            result.failed = true;
            finish(result);
        }
    };

    public LocationProvider(Activity activity, LocationCallback callback, LocationOptions options) {
        this.manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
        this.options = options;
        resume();
    }

    /** Starts (again) a lookup that has not reported yet; nothing starts while the provider is off. */
    public void resume() {
        if (done || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            handler.postDelayed(timeout, options.timeout);
        } catch (SecurityException e) {
            e.printStackTrace();
            handler.post(timeout);
        }
    }

    /** Stops waiting for the position until resume(). */
    public void pause() {
        manager.removeUpdates(listener);
        handler.removeCallbacks(timeout);
    }

    private void finish(LocationResult result) {
        pause();
        done = true;
        callback.onLocation(result);
    }
}
