/*
 * Tracks GPS fixes for a bound client and passes them on. Each fix is written to the preferences
 * as latitude and longitude strings. While the stored SOS flag is set, each fix is also posted
 * with the session token and the current alert guid. Clients bind through LocalBinder, call
 * requestLocationUpdates once location permission is granted, and call removeLocationUpdates to
 * stop. sendSms reads the last stored position rather than a live fix, so before the first fix it
 * texts empty coordinates.
 */
package com.bratenex.panicapp;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import com.bratenex.panicapp.network.Connection;
import com.bratenex.panicapp.network.ResponseCallback;
import com.bratenex.panicapp.utility.AppPreference;
import com.google.gson.JsonObject;

/**
 * Follows the GPS while the SOS screen asks for it: each location is stored and, while an SOS is
 * active, posted to the server with the alert's guid. It also texts the alert.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = "LocationUpdatesService";
    /**
     * Minimum time between GPS fixes: 10 000 ms, so one fix every 10 seconds. The distance
     * argument of 0 means movement alone never throttles the updates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Every client gets this one binder, so all bound clients reach the same service instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private LocationManager mLocationManager;

    /** Whether the alert of the current SOS was texted. */
    public boolean isSendSms = false;

    /**
     * Kept in a field so that removeLocationUpdates passes the very listener that was registered.
     * A fresh listener there would leave the registered one running.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }
    };

    /**
     * A same-process binder: getService hands the client the live service object, with no
     * marshalling.
     */
    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Callbacks arrive on the main looper, so onNewLocation and its preference writes run on the
     * main thread. Without permission, the request is logged and dropped, and nothing retries on
     * its own. MainActivity calls this again once permission is granted.
     */
    public void requestLocationUpdates() {
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_IN_MILLISECONDS, 0, mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
        }
    }

    public void removeLocationUpdates() {
        // Needs onCreate to have run, because mLocationManager is only assigned there.
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * The position is stored before the SOS check, so sendSms has a recent position even when no
     * alert is active. String.valueOf of the double keeps its plain form, for example -23.5505
     * becomes "-23.5505".
     */
    private void onNewLocation(Location location) {
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        AppPreference.setLatitude(this, latitude);
        AppPreference.setLongitude(this, longitude);
        if (AppPreference.getSosActive(this)) {
            // During an active SOS, every fix sends another POST, about one every 10 seconds, and
            // the same stored guid ties them to one alert. showProgress is false because a service
            // has no window to show a dialog in.
            Connection.with(this, "https://admin.panic-alerts.example/api/index.php/user/send_sos_alert")
                    .setMethod(Connection.Method.POST)
                    .addParameter("token", AppPreference.getToken(this))
                    .addParameter("guid", AppPreference.getGuid(this))
                    .addParameter("latitude", latitude)
                    .addParameter("longitude", longitude)
                    .performNetworkCall(new ResponseCallback() {
                        // The reply body is not used; only failures are logged.
                        @Override
                        public void onSuccess(JsonObject result) {
                        }

                        @Override
                        public void onFailure(String error) {
                            Log.e(TAG, "SOS position not sent: " + error);
                        }
                    }, false);
        }
    }

    /** Texts the alert, with the last position, to the SMS centre of the country and the contacts. */
    public void sendSms() {
        String message = getString(R.string.sos_message, AppPreference.getFullName(this),
                AppPreference.getLatitude(this), AppPreference.getLongitude(this));
        // Only the exact value "colombia" picks the Colombian number. Any other country, including
        // "" when unset, uses the Brazilian one.
        String centre = AppPreference.getCountry(this).equals("colombia")
                ? AppPreference.getSmsPhoneColombia(this) : AppPreference.getSmsPhoneBrazil(this);
        SmsManager smsManager = SmsManager.getDefault();
        // Up to three texts go out, the centre first and then both contacts. Empty entries are
        // skipped, so a user with no second contact gets two messages.
        for (String number : new String[]{centre, AppPreference.getEmergencyContact1(this),
                AppPreference.getEmergencyContact2(this)}) {
            if (!number.isEmpty()) {
                smsManager.sendTextMessage(number, null, message, null, null);
            }
        }
        // Set after the loop whatever the count, even when all three numbers were empty and
        // nothing was sent.
        isSendSms = true;
    }
}
