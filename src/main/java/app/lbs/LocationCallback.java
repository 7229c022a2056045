package app.lbs;

/**
 * Receives the result of a LocationProvider lookup.
 */
public interface LocationCallback {
    void onLocation(LocationResult result);
}
