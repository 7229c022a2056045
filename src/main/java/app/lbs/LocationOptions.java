package app.lbs;

/**
 * Settings of a LocationProvider lookup.
 */
public class LocationOptions {
    /** How long a lookup waits for a position before it reports a failure, in milliseconds. */
    public long timeout = 20000L;
}
