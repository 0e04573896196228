/*
 * Builds a text report of whether three Google packages are visible and whether binding to a
 * Google Play services action succeeds, then shows it in a scrolling view and logs it. onCreate
 * fills the shared report buffer through appendPackage, attempts the bind and keeps the connection
 * so onDestroy can release it. When the first package lookup fails, the activity throws after the
 * report is shown.
 */
package dev.briledor.gmsprobe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final String TAG = "GmsProbe";
    /**
     * Shared by onCreate and appendPackage; every appended entry ends with a newline.
     */
    private final StringBuilder report = new StringBuilder();
    /**
     * Left null when the bind attempt threw, so onDestroy skips unbinding.
     */
    private ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView view = new TextView(this);
        view.setTextSize(14);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);

        // Only the Play services result is kept; the other two packages are just reported.
        boolean gms = appendPackage("com.google.android.gms");
        appendPackage("com.android.vending");
        appendPackage("com.google.android.gsf");

        try {
            Intent intent = new Intent("com.google.android.chimera.BoundService.START");
            intent.setPackage("com.google.android.gms");
            // The assignment inside the argument sets the field before bindService runs, so it
            // stays set even when bindService returns false.
            boolean bound = bindService(intent, connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.i(TAG, "onServiceConnected: " + name);
                }
                @Override public void onNullBinding(ComponentName name) {
                    Log.i(TAG, "onNullBinding: " + name);
                }
                @Override public void onServiceDisconnected(ComponentName name) {
                    Log.i(TAG, "onServiceDisconnected: " + name);
                }
            }, BIND_AUTO_CREATE);
            report.append("bindService(GMS) = ").append(bound).append('\n');
        } catch (Throwable problem) {
            // Cleared because the bind attempt threw.
            connection = null;
            report.append("bindService(GMS) error: ").append(problem).append('\n');
        }

        String text = report.toString();
        view.setText(text);
        Log.i(TAG, text);

        // Crash on purpose, the way an app that requires Play services would.
        if (!gms) {
            Log.e(TAG, "Google Play services missing -> required-GMS application crashes");
            // Reached only after the report is set on the view and logged.
            throw new RuntimeException("GMS_REQUIRED_MISSING: com.google.android.gms not visible");
        }
    }

    @Override
    protected void onDestroy() {
        if (connection != null) unbindService(connection);
        super.onDestroy();
    }

    private boolean appendPackage(String name) {
        try {
            // A package that is not visible makes this throw, so the catch records it, e.g.
            // "com.android.vending = MISSING (NameNotFoundException)".
            PackageInfo info = getPackageManager().getPackageInfo(name, 0);
            // Produces a line like "name = versionName (versionCode)"; a null versionName is
            // appended as "null".
            report.append(name).append(" = ").append(info.versionName)
                    .append(" (").append(info.versionCode).append(")\n");
            return true;
        } catch (Throwable problem) {
            report.append(name).append(" = MISSING (")
                    .append(problem.getClass().getSimpleName()).append(")\n");
            return false;
        }
    }
}
