package app.lbs;

/**
 * One LocationProvider lookup: failed when no position came in time; otherwise the position
 * and the source it came from (the provider's name, e.g. "network").
 */
public class LocationResult {
    public boolean failed;
    public String type;
    public String latitude;
    public String longitude;
}
