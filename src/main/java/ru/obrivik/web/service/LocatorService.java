/*
 * Runs a foreground location service that takes position fixes and sends each changed one to the
 * server and to an in-app broadcast. onCreate uses the fused Google Play client when AppUtils
 * reports it available. Otherwise it uses a platform LocationManager provider. Both paths pass the
 * same fields to uploadLocation and sendLocationBroadcast and differ only in the "from" tag.
 * onStartCommand copies the start extras into fields that the notifications and uploads read,
 * shows the ongoing notification and arms a two-hour stop timer. The service ends through stopSelf
 * when location turns off, the stop action arrives, the server sends stop_service, permissions are
 * missing or the timer fires, and onDestroy then unregisters updates.
 */
package ru.obrivik.web.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import api.ApiClient;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obrivik.web.MainActivity;
import ru.obrivik.web.R;

import app.util.AppUtils;

public class LocatorService extends Service {

    /**
     * Reference to the service itself as a Context.
     */
    private final Context context = this;
    /**
     * Shared by every upload's response handler. A 401 while false triggers one resend and sets it
     * true. A later 401 while true only clears it, and a 200 response also clears it.
     */
    private boolean retrying = false;
    /**
     * Runs on the main looper so the stop timers from onStartCommand call stopSelf on the main
     * thread. onDestroy clears every pending timer in one call.
     */
    private final Handler stopHandler = new Handler(Looper.getMainLooper());

    /**
     * Most recent fix from either location path, overwritten on each callback before the change
     * check.
     */
    private double latitude;
    private double longitude;
    /**
     * Last coordinates the fused callback uploaded, starting at 0.0. A first fused fix at exactly
     * 0,0 is treated as unchanged and is not sent.
     */
    private Double lastLatitude = 0.0;
    private Double lastLongitude = 0.0;

    /**
     * Sent as "user_id" with every upload; it stays 0 when the start intent has no "profile_id"
     * extra.
     */
    private int profileId;

    private SharedPreferences preferences;
    private ApiClient apiClient;

    private String placeholder = "тут урл";
    /**
     * Passed as the "data" extra to MainActivity from both notifications. onStartCommand makes
     * sure it contains only_fresh=1.
     */
    private String queryParams = "only_fresh=1";
    private String programText = "";
    /**
     * Read from the start intent and forwarded to MainActivity through the notification intents.
     */
    private int programId = 0;
    /**
     * Milliseconds between requested updates; each request uses half of it, so the default 30000
     * gives 15000 ms.
     */
    private int updateIntervalMs = 30 * 1000;

    private LocationRequest locationRequest; // Класс для установки всех параметров запроса геолокации
    private LocationCallback locationCallback; // Тоже что и лочнар но в GMS
    private FusedLocationProviderClient fusedClient; // Слушатель GMS Services
    private NotificationManager notificationManager;

    /**
     * Platform listeners used only when Google Play services is unavailable. Index 1 is registered
     * for the GPS provider and index 0 for the network provider. The name given to each only sets
     * the provider string of its initial lastLocation.
     */
    ProviderListener[] providerListeners = new ProviderListener[]{
            new ProviderListener("gps"),
            new ProviderListener("network")
    };
    private LocationManager locationManager = null;


    /**
     * Receives platform LocationManager fixes and forwards only those whose coordinates differ
     * from the previous fix this listener saw.
     */
    private class ProviderListener implements LocationListener {

        /**
         * Starts as an empty Location with latitude and longitude 0, so a first fix at exactly 0,0
         * counts as unchanged.
         */
        Location lastLocation;

        public ProviderListener(String name) {
            lastLocation = new Location(name);
        }

        @Override
        public void onLocationChanged(Location location) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            String TAG = "TEST";
            AppUtils.log(TAG, "latlong=" + latitude + " " + longitude + " userId=" + profileId);

            AppUtils.log("fewfw", "onLocationChanged " + String.valueOf(latitude));

            // Example: previous fix 55.75,37.61 and new fix 55.75,37.62 differ in longitude, so
            // the fix is uploaded and broadcast. A repeat of 55.75,37.61 is skipped.
            if (lastLocation.getLatitude() != latitude || lastLocation.getLongitude() != longitude) {

                String src_geolocation = "";
                String provider = location.getProvider();
                // Only the provider names "gps" and "network" are passed on as the source. Any
                // other provider leaves src_geolocation empty.
                if (provider != null) {
                    switch (provider) {

                        case "gps":
                            src_geolocation = "gps";
                            break;
                        case "network":
                            src_geolocation = "network";
                            break;
                        default:
                            break;
                    }
                }

                // retryNumber 0 marks a first attempt; only the 401 handler in uploadLocation
                // sends again, with 1.
                uploadLocation(
                        latitude,
                        longitude,
                        location.getSpeed(),
                        location.getAccuracy(),
                        location.getBearing(),
                        location.getTime(),
                        src_geolocation,
                        0
                );



                LocatorService.this.sendLocationBroadcast(
                        latitude,
                        longitude,
                        location.getSpeed(),
                        location.getAccuracy(),
                        location.getBearing(),
                        location.getTime(),
                        src_geolocation
                );



            }

            // Stored after every callback, changed or not, so the next comparison is always
            // against the latest fix.
            lastLocation.set(location);

        }

        @Override
        public void onProviderDisabled(String provider) {

            // The user sees the off notice before the service ends. onDestroy then removes both
            // listeners.
            showLocationOffNotification();
            stopSelf();

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed before the ApiClient is built, because the client receives the same preferences
        // object and uploads later write the token to it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        apiClient = new ApiClient(this, preferences);

        if (AppUtils.isGooglePlayServicesAvailable(this)) { // Location Service Google Mobile Services

            // Built with the field default (30000 / 2 = 15000 ms); onStartCommand requests again
            // with the "timeUpdateLocation" extra.
            locationRequest = new LocationRequest.Builder(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    updateIntervalMs / 2)
                    .setWaitForAccurateLocation(true)
                    .setMinUpdateIntervalMillis(updateIntervalMs / 2)
                    .build();

            locationCallback = new LocationCallback() {

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {

                    super.onLocationAvailability(locationAvailability);

                    AppUtils.log("onLocationAvailability", "onLocationAvailability");

                    boolean isLocationEnabled = locationAvailability.isLocationAvailable();

                    if (!isLocationEnabled) {

                        if (!AppUtils.isLocationEnabled(LocatorService.this)) {
                            showLocationOffNotification();
                            stopSelf();
                        }

                    }

                }

                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // Only the newest location in the batch is used; earlier ones in the same
                    // result are ignored.
                    Location location = locationResult.getLastLocation();

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    AppUtils.log("fewfw", "onLocationChanged " + String.valueOf(latitude));

                    // The Double fields unbox for the comparison, so the coordinate values are
                    // compared, not object identity.
                    if (!(lastLatitude == latitude && lastLongitude == longitude)) {

                        uploadLocation(
                                latitude,
                                longitude,
                                location.getSpeed(),
                                location.getAccuracy(),
                                location.getBearing(),
                                location.getTime(),
                                "fused",
                                0
                        );

                        LocatorService.this.sendLocationBroadcast(
                                latitude,
                                longitude,
                                location.getSpeed(),
                                location.getAccuracy(),
                                location.getBearing(),
                                location.getTime(),
                                "fused"
                        );

                        // Updated only after a changed fix is sent, so an unchanged fix leaves the
                        // stored pair as it was.
                        lastLatitude = latitude;
                        lastLongitude = longitude;

                    }

                }

            };

            // Created before the permission check, so onDestroy can still call
            // removeLocationUpdates on it after an early stop.
            fusedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

            // Updates are requested only if fine or coarse location is granted; without either,
            // the service stops before registering anything.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                stopSelf();
                return;

            }

            // onCreate runs on the main thread, so Looper.myLooper() here is the main looper and
            // callbacks arrive there.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

            // Skips the platform branch; with Play services present, no LocationManager is ever
            // obtained, and onStartCommand relies on that null check.
            return;

        } else { // Location Services

            ensureLocationManager();

            // GPS is preferred. The network provider is used only when GPS is disabled, so just
            // one listener is registered at a time.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                try {

                    // A minimum distance of 0 means updates are limited by time only, here every
                    // 15000 ms with the default interval.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs / 2, 0f, providerListeners[1]);

                } catch (SecurityException ex) {

                    AppUtils.log("TEST", "fail to request location update, ignore " + ex);

                } catch (IllegalArgumentException ex) {

                    AppUtils.log("TEST", "gps provider does not exist, " + ex.getMessage());

                }

            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                try {

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs / 2, 0f, providerListeners[0]);

                } catch (SecurityException ex) {

                    stopSelf();

                    AppUtils.log("TEST", "fail to request location update, ignore " + ex);

                } catch (IllegalArgumentException ex) {

                    stopSelf();

                    AppUtils.log("TEST", "network provider does not exist " + ex.getMessage());

                }

            } else {

                // Neither provider is enabled, so nothing is registered. onStartCommand still
                // shows the foreground notification and sets the stop timer.
                return;

            }

        }

    }

    /**
     * Shown just before the service stops itself because location was turned off. Tapping it opens
     * MainActivity on its location screen with the current programId and queryParams.
     */
    public void showLocationOffNotification() {

        int PendingIntent_flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;

        // From API 30 on, the immutability flag is added to the pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent_flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("FRAGMENT_OPEN", "LOCATION");
        notificationIntent.putExtra("program_id", programId);
        notificationIntent.putExtra("data", queryParams);

        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent;

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the intent
        // through onNewIntent instead of a new instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent_flags);

        // Only the pre-Oreo branch uses this sound; on Oreo and later, sound comes from the
        // channel's importance.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Uses the same channel id as the foreground notification, so both notices share one
            // channel.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel("LocatorServiceChannel", "locator_notify_off", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Locator Notify When Off");
            // This local manager shadows the field, which stays null on this branch.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "LocatorServiceChannel");

            Notification notification = builder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(AppUtils.getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.notify))
                    .setAutoCancel(true)
                    .setTicker("Локатор отключен")
                    .setContentTitle("Локатор отключен")
                    .setContentText("Вы выключили Местоположение, координаты не обновляются")
                    .build();

            // With ledOnMS 1 and ledOffMS 0 the LED stays on without blinking.
            notification.ledARGB = Color.BLUE;
            notification.ledOffMS = 0;
            notification.ledOnMS = 1;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            // Id 1 is different from the foreground notification's id 100, so this notice stays
            // after stopForeground removes the ongoing one.
            notificationManager.notify(1, notification);

        } else {

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            Notification notification = builder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(AppUtils.getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.notify))
                    .setAutoCancel(true)
                    .setVibrate(new long[] {100, 100})
                    .setSound(sound)
                    .setTicker("Локатор отключен")
                    .setContentTitle("Локатор отключен")
                    .setContentText("Отключилось Местоположение, координаты не обновляются")
                    .build();

            notification.ledARGB = Color.BLUE;
            notification.ledOffMS = 0;
            notification.ledOnMS = 1;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            // Looked up once and cached in the field for later calls on pre-Oreo devices.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Pre-Oreo devices use id 101 for the same notice that Oreo and later post as id 1.
            notificationManager.notify(101, notification);

        }

    }

    /**
     * Started only, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Проверяем, если Intent содержит действие "Выйти" из уведомления
        if (intent != null && "action_stop_listen".equals(intent.getAction())) {
            // Останавливаем сервис и выходим
            stopForeground(true); // Удаляем уведомление
            // The stop action comes from the "Завершить" button that showForegroundNotification
            // attaches. It returns before the extras are read or a new timer is posted.
            stopSelf();
            return START_NOT_STICKY;
        }

        String TAG = "TEST";
        AppUtils.log(TAG, "Service started");
        // With START_STICKY, the system can restart the service with a null intent. In that case
        // the extras block is skipped, and the fields keep their previous or default values.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {

            // A missing extra sets both ids to 0 instead of keeping the previous value.
            programId = intent.getIntExtra("program_id", 0);
            profileId = intent.getIntExtra("profile_id", 0);
            programText = intent.getStringExtra("program_text") != null ? intent.getStringExtra("program_text") : "";
            // Example: an extra of 60000 gives requests every 30000 ms. Without the extra the
            // interval falls back to 30000 here, but updates are re-requested only when the extra
            // is present.
            updateIntervalMs = intent.getIntExtra("timeUpdateLocation", 30 * 1000);
            // The request made in onCreate used the default interval; the same callback or
            // listener is registered again with this start's interval, which replaces it.
            if (fusedClient != null && intent.hasExtra("timeUpdateLocation")) {
                locationRequest = new LocationRequest.Builder(
                        LocationRequest.PRIORITY_HIGH_ACCURACY,
                        updateIntervalMs / 2)
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(updateIntervalMs / 2)
                        .build();
                // The same callback object is passed, so the fused client replaces the earlier
                // request instead of adding a second stream.
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            } else if (locationManager != null && intent.hasExtra("timeUpdateLocation")) {
                try {
                    // Re-registers the same listener as onCreate, so the platform request is
                    // replaced with the new interval.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs / 2, 0f, providerListeners[1]);
                    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs / 2, 0f, providerListeners[0]);
                    }
                } catch (SecurityException | IllegalArgumentException ex) {
                    AppUtils.log("TEST", "fail to request location update, ignore " + ex);
                }
            }

            // A missing "data" extra replaces any earlier value with the default below.
            queryParams = intent.getStringExtra("data"); // Пример только свежие GET параметры, что то такое.

            if (queryParams != null) {

                // The check is a substring test. Example: "city=5" becomes "city=5&only_fresh=1",
                // while "only_fresh=1&city=5" is left as it is.
                if (!queryParams.contains("only_fresh=1")) {
                    queryParams += "&only_fresh=1";
                }

            } else {

                queryParams = "only_fresh=1";

            }

        }

        // Uses the programId, queryParams and programText just read, so it must come after the
        // extras are copied.
        showForegroundNotification();

        // 2 × 60 × 1000 × 60 = 7,200,000 ms, which is two hours.
        int timeOut = 2 * 60 * 1000 * 60; // 2 Часа

        // Each start posts its own timer on the main looper and none is cancelled before onDestroy,
        // so the service stops two hours after the earliest start that is still pending.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopSelf();

            }
        }, timeOut);

        // if we get killed, restart
        return START_STICKY;

    }

    /**
     * Clears the stop timers and the ongoing notification, then unregisters location updates on
     * whichever path matches the current Play services check.
     */
    @Override
    public void onDestroy() {

        String TAG = "TEST";
        AppUtils.log(TAG, "LocationService onDestroy");

        super.onDestroy();

        stopHandler.removeCallbacksAndMessages(null);

        stopForeground(true);

        if (AppUtils.isGooglePlayServicesAvailable(this)) {

            // Called without a null check. fusedClient is assigned in onCreate whenever the same
            // availability check passes.
            fusedClient.removeLocationUpdates(locationCallback);

        } else {

            if (locationManager != null) {

                // Both listeners are removed whether or not they were registered. Failures are
                // logged and the loop continues with the next listener.
                for (int i = 0; i < providerListeners.length; i++) {

                    try {

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            locationManager.removeUpdates(providerListeners[i]);

                        } else {

                            // Without any location permission, the method returns here and skips
                            // the final stopSelf.
                            return;

                        }

                    } catch (Exception ex) {
                        AppUtils.log(TAG, "fail to remove location listners, ignore " + ex);
                    }

                }

            }

        }

        stopSelf();

    }

    // Отправка сигнала на сервер, с обработкой ошибок
    public void uploadLocation(
            final Double latitude,
            final Double longitude,
            float speed,
            float accuracy,
            float course,
            long time,
            String from,
            final int retryNumber
    ) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", this.profileId);
        // The server keys are "lo" for longitude and "la" for latitude.
        requestParams.put("lo", longitude);
        requestParams.put("la", latitude);
        requestParams.put("speed", speed);
        requestParams.put("accuracy", accuracy);
        requestParams.put("course", course);
        requestParams.put("time", time);
        requestParams.put("from", from);

        AppUtils.log("fewfw", "Service L" +
                "from:" + from +
                " Laccuracy:" + accuracy +
                " la:" + latitude +
                " lo:" + longitude

        );

        // retryNumber is passed through to ApiClient, so a resend after 401 is marked with 1.
        apiClient.request(retryNumber, "js/ajax/locator_update.php", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                AppUtils.log("onFailure statusCode: ", Integer.toString(statusCode) + " " + responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                AppUtils.log("answer json", response.toString());

                // Only a 200 response stores a returned token and checks the stop flag; other
                // success codes are only logged.
                if (statusCode == 200) {

                    retrying = false;

                    try {
                        // A "token" that is present and not JSON null is saved to preferences,
                        // where later requests can read it.
                        if (!response.isNull("token")) {
                            SharedPreferences.Editor editorPrefs = preferences.edit();
                            editorPrefs.putString("token", response.getString("token"));
                            editorPrefs.apply();
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    handleStopFlag(response);

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

                String TAG = "onFailure statusCode: ";
                AppUtils.log(TAG, Integer.toString(statusCode));

                if (statusCode == 0) {

                } else switch (statusCode) {

                    case 401: // Unauthorized

                        AppUtils.log("onFailure: ", String.valueOf(errorResponse));

                        try {

                            if (errorResponse != null && !errorResponse.isNull("error")) {

                                int error = errorResponse.getInt("error");

                            }

                            // The resend goes out before retrying is set; the response arrives
                            // later through a callback, so the flag is already true when it is
                            // handled. If that resend also gets 401, retrying is cleared and no
                            // further attempt is made.
                            if (!retrying) {

                                uploadLocation(latitude, longitude, speed, accuracy, course, time, from, 1);
                                retrying = true;

                            } else {

                                retrying = false;

                            }

                        } catch (JSONException e1) {

                            e1.printStackTrace();

                        }

                        break;

                }

            }

        });

    }

    /**
     * Any value under "stop_service" other than JSON null stops the service, even false or 0; a
     * missing key is ignored.
     */
    public void handleStopFlag(JSONObject answerJson) {

        if (!answerJson.isNull("stop_service")) {
            stopSelf();
        }

    }

    /**
     * Fetched lazily from the application context, so the same manager is reused across onCreate
     * and onStartCommand.
     */
    private void ensureLocationManager() {

        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

    }

    /**
     * Sends the fix inside the app only: setPackage limits delivery to receivers in this package.
     */
    private void sendLocationBroadcast(
            Double latitude,
            Double longitude,
            float speed,
            float accuracy,
            float course,
            long time,
            String from
    ) {

        Intent intent = new Intent("ru.obrivik.web.UPDATE_LOCATION_SERVICE");
        intent.setPackage(getPackageName());
        intent.putExtra("Latitude", latitude);
        // The extra keys "Latitude" and "Longtitude" must match what receivers read, spelling
        // included.
        intent.putExtra("Longtitude", longitude);
        intent.putExtra("speed", speed);
        intent.putExtra("accuracy", accuracy);
        intent.putExtra("course", course);
        intent.putExtra("time", time);
        intent.putExtra("from", from);
        sendBroadcast(intent);

        AppUtils.log("fewfw", "Service " + latitude);

    }

    /**
     * Puts the service in the foreground with an ongoing notification. Tapping it, or its "Кто
     * рядом?" action, opens MainActivity. Its "Завершить" action sends action_stop_listen back to
     * onStartCommand.
     */
    private void showForegroundNotification() {

        Notification notification;

        // Without fine or coarse location permission, the service stops instead of starting in the
        // foreground.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        } else {

            stopSelf();
            return;

        }

        try {

            int PendingIntent_flag_cancel = PendingIntent.FLAG_CANCEL_CURRENT;
            int PendingIntent_flag_update = PendingIntent.FLAG_UPDATE_CURRENT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent_flag_cancel |= PendingIntent.FLAG_IMMUTABLE;
                PendingIntent_flag_update |= PendingIntent.FLAG_IMMUTABLE;
            }

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.putExtra("FRAGMENT_OPEN", "LOCATION");
            notificationIntent.putExtra("program_id", programId);
            notificationIntent.putExtra("data", queryParams);
            notificationIntent.putExtra("program_text", programText);

            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent_flag_cancel);

            } else {

                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent_flag_cancel);

            }



            // Targets this service with the action that onStartCommand checks first, so the button
            // stops the service without opening the app.
            Intent intentStopListen = new Intent(this, LocatorService.class);
            intentStopListen.setAction("action_stop_listen");

            PendingIntent pendingIntentStopService;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

                // Request code 123 keeps this pending intent separate from the activity one with
                // code 0. FLAG_UPDATE_CURRENT keeps one reused instance.
                pendingIntentStopService = PendingIntent.getService(this, 123, intentStopListen, PendingIntent_flag_update);

            } else {

                pendingIntentStopService = PendingIntent.getService(this, 123, intentStopListen, PendingIntent_flag_update);

            }

            String notifySubTitle = "Я на месте";

            // The title changes to "Я на мероприятии" when programText contains "мероприятии";
            // otherwise it stays "Я на месте".
            if (programText.contains("мероприятии")) {
                notifySubTitle = "Я на мероприятии";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Notification channels exist from Oreo on; creating the same id again on later
                // starts does not add a second channel.
                NotificationChannel serviceChannel = new NotificationChannel(
                        "LocatorServiceChannel",
                        "locator_service",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                serviceChannel.setDescription("Locator for Meets and Places");

                @SuppressWarnings("WrongConstant")
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(serviceChannel);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                notification = new NotificationCompat.Builder(this, "LocatorServiceChannel")
                        .setContentIntent(pendingIntent)
                        .setContentTitle(notifySubTitle)
                        .setContentText("Поиск людей рядом " + programText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Поиск людей рядом " + programText + "\n- Не завершайте данное уведомление пока не уйдете.\n- Координаты обновляются при движении, не выключайте Местоположение.\n- Вам придет уведомление когда кто-то будет ближе 100м.")
                        )
                        .setSmallIcon(AppUtils.getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.notify))
                        .setOngoing(true)
                        .addAction(0, "Кто рядом?", pendingIntent)
                        .addAction(0, "Завершить", pendingIntentStopService)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build();

            } else {

                notification = new NotificationCompat.Builder(this, "LocatorServiceChannel")
                        .setContentIntent(pendingIntent)
                        .setTicker("Активный Локатор включен")
                        .setContentTitle(notifySubTitle)
                        .setContentText("Поиск людей рядом " + programText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Поиск людей рядом " + programText + "\n- Не завершайте данное уведомление пока не уйдете.\n- Координаты обновляются при движении, не выключайте Местоположение.\n- Вам придет уведомление когда кто-то будет ближе 100м.")
                        )
                        .setSmallIcon(AppUtils.getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.notify))
                        .setOngoing(true)
                        .addAction(0, "Кто рядом?", pendingIntent)
                        .addAction(0, "Завершить", pendingIntentStopService)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build();
            }

            // The same id is used on every start, so a repeat call updates the existing ongoing
            // notification.
            int foregroundId_service = 100;

            // Type 0 is passed on API 29, and the location type is passed from API 30 on.
            int foregroundServiceType = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }

            // The three-argument startForeground exists from API 29; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(foregroundId_service, notification, foregroundServiceType);
            } else {
                startForeground(foregroundId_service, notification);
            }

        } catch (Exception ex) {

            // From API 31 on, starting in the foreground from the background can throw
            // ForegroundServiceStartNotAllowedException. Like any other exception here, it is only
            // logged and the service keeps running without a foreground notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (ex instanceof ForegroundServiceStartNotAllowedException) {

                    // App not in a valid state to start foreground service
                    // (e.g started from bg)

                }

            }

            AppUtils.log("ForegroundServiceStartNotAllowedException", String.valueOf(ex));

        }

    }

}
