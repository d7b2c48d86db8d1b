package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

/**
 * One coarse fix for the social pages. The callback runs once on the main thread with a null error
 * on success, or "timeout", "unavailable" or "permission"; nothing follows cancel().
 */
final class TrialCoarseLocation {
    interface Callback { void finish(String error, double lat, double lng); }

    private static final long TIMEOUT_MS = 15_000L;
    private static final long RECENT_MS = 10 * 60_000L;

    private final Activity activity;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> deliver("timeout", 0, 0);
    private CancellationSignal signal;
    private LocationListener listener;
    private boolean done;

    TrialCoarseLocation(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * "ready", "permission" (a prompt may still be shown), "denied" (the system will not prompt
     * again), "system_off" or "unavailable". The values contain no quote characters.
     */
    static String state(Activity activity) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        String provider = provider(manager);
        if (provider == null) return "unavailable";
        if (!manager.isProviderEnabled(provider)
                || Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) return "system_off";
        if (permitted(activity)) return "ready";
        // The callers store "denied" after an answered dialog; without a rationale the system
        // would refuse at once.
        return activity.getSharedPreferences("trial-location", Context.MODE_PRIVATE)
                .getBoolean("denied", false) && !activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION) ? "denied" : "permission";
    }

    void start() {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        String provider = provider(manager);
        if (provider == null) { deliver("unavailable", 0, 0); return; }
        try {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (SystemClock.elapsedRealtimeNanos()
                    - last.getElapsedRealtimeNanos()) / 1_000_000L < RECENT_MS) {
                located(last);
                return;
            }
            main.postDelayed(timeout, TIMEOUT_MS);
            if (Build.VERSION.SDK_INT >= 30) {
                signal = new CancellationSignal();
                manager.getCurrentLocation(provider, signal, activity.getMainExecutor(),
                        this::located);
            } else {
                // Below API 30 these methods have no defaults, so all of them are implemented.
                listener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) { located(location); }
                    @Override public void onStatusChanged(String p, int status, Bundle extras) { }
                    @Override public void onProviderEnabled(String p) { }
                    @Override public void onProviderDisabled(String p) { deliver("unavailable", 0, 0); }
                };
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            }
        } catch (SecurityException revoked) {
            deliver("permission", 0, 0);
        } catch (IllegalArgumentException missing) {
            deliver("unavailable", 0, 0);
        }
    }

    /**
     * Safe to call again, also from inside the callback.
     */
    void cancel() {
        done = true;
        main.removeCallbacks(timeout);
        if (signal != null) signal.cancel();
        signal = null;
        if (listener != null) {
            activity.getSystemService(LocationManager.class).removeUpdates(listener);
            listener = null;
        }
    }

    private void located(Location location) {
        if (location == null) deliver("unavailable", 0, 0);
        else deliver(null, location.getLatitude(), location.getLongitude());
    }

    /**
     * Posted, so the callback never runs inside start() and only the first result counts.
     */
    private void deliver(String error, double lat, double lng) {
        main.post(() -> {
            if (done) return;
            cancel();
            callback.finish(error, lat, lng);
        });
    }

    /**
     * The fused provider on API 31+, else the network provider; null when neither exists.
     */
    private static String provider(LocationManager manager) {
        if (manager == null) return null;
        List<String> all = manager.getAllProviders();
        if (Build.VERSION.SDK_INT >= 31 && all.contains(LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER;
        }
        return all.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
    }
}
