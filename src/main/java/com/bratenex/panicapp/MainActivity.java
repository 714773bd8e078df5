/*
 * The single activity behind the navigation graph. Its toolbar buttons handle going back, opening
 * settings and signing out. It binds the location service in onStart and unbinds it in onStop, so
 * mService is set only between connection and disconnection. Fragments reach the service and the
 * permission helpers through the public mService, checkPermissions and requestPermissions. When
 * the permission dialog answers with fine location granted, onRequestPermissionsResult starts GPS
 * updates on the bound service.
 */
package com.bratenex.panicapp;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/**
 * Hosts the screens and the toolbar above them, and binds the location service while started.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tags the permission request so its answer can be told apart in onRequestPermissionsResult.
     * Answers carrying any other code are ignored.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Null until the binding connects, and null again after a disconnect, so a caller reaching it
     * earlier gets a NullPointerException.
     */
    public LocationUpdatesService mService;

    /**
     * Binding is asynchronous: onServiceConnected runs later on the main thread, not inside
     * bindService.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((LocationUpdatesService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getNavController().navigate(R.id.action_MainFragment_SettingsFragment);
            }
        });
        findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same file that MainFragment clears when the session ends.
                getSharedPreferences("bratenex.shapref", Context.MODE_PRIVATE).edit().clear().commit();
                // commit writes synchronously, so the entry screen opens with no token or profile
                // left in the file.
                getNavController().navigate(R.id.action_SettingsFragment_StartFragment);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, so its onCreate has run before the
        // binder reaches mServiceConnection.
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Pairs with the bindService in onStart. Each start and stop cycle binds exactly once and
        // unbinds exactly once.
        unbindService(mServiceConnection);
        super.onStop();
    }

    private NavController getNavController() {
        // The cast requires the nav_host_fragment view to hold a NavHostFragment.
        return ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
    }

    public boolean checkPermissions() {
        // Only fine location decides the result. The SMS and call permissions requested alongside
        // it are not checked here.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        // All four permissions are asked in one system dialog, and the answer returns under
        // REQUEST_PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE
        }, REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Updates start only when this request was answered and fine location is now granted. A
        // denial leaves the GPS off.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && checkPermissions()) {
            mService.requestLocationUpdates();
        }
    }
}
