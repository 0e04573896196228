/*
 * Robolectric tests for MainActivity: each test registers fake packages with the shadow package
 * manager through install, then launch runs the activity from setup through destroy and reads the
 * report text it displays. The checks cover the version lines in a fixed order, the line giving
 * the result of binding to the Play services package, the matching "GmsProbe" log entries, and the
 * RuntimeException raised when that package is absent.
 */
package dev.briledor.gmsprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GMS = "com.google.android.gms";
    /**
     * Suffix a report line carries for a package the package manager cannot find.
     */
    private static final String MISSING = " = MISSING (NameNotFoundException)\n";

    private static void install(String name, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String launch() {
        MainActivity activity =
                Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView view = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // getTextSize reports pixels, so this pins the report view's size at 14 in that unit.
        assertEquals(14f, view.getTextSize(), 0f);
        return view.getText().toString();
    }

    @Test
    public void reportsEachPackageInOrder() {
        install(GMS, "24.1.0", 240100);
        install("com.android.vending", "40.2.1", 84021);
        String text = launch();
        assertEquals(GMS + " = 24.1.0 (240100)\ncom.android.vending = 40.2.1 (84021)\n"
                + "com.google.android.gsf" + MISSING + "bindService(GMS) = true\n", text);
        // The first log entry under the tag must repeat the shown report exactly.
        assertEquals(text, ShadowLog.getLogsForTag("GmsProbe").get(0).msg);
    }

    @Test
    public void reportsWhatTheBindGave() {
        install(GMS, "24.1.0", 240100);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With this action unbindable, bindService returns false, and no connection may be left
        // registered.
        app.declareActionUnbindable("com.google.android.chimera.BoundService.START");
        assertEquals("bindService(GMS) = false", launch().split("\n")[3]);
        assertEquals(List.of(), app.getBoundServiceConnections());
        app.setThrowInBindService(new SecurityException("denied"));
        // bindService now throws first, and launch must still return even with unbind set to throw
        // IllegalArgumentException.
        app.setUnbindServiceShouldThrowIllegalArgument(true);
        assertEquals("bindService(GMS) error: java.lang.SecurityException: denied",
                launch().split("\n")[3]);
    }

    @Test
    public void crashesWithoutPlayServicesAfterLogging() {
        // Nothing is installed here, so the Play services lookup fails and launch throws.
        RuntimeException crash = assertThrows(RuntimeException.class, MainActivityTest::launch);
        assertEquals("GMS_REQUIRED_MISSING: " + GMS + " not visible", crash.getMessage());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GmsProbe");
        // Both checked entries exist before the throw, proving the activity logs the report and
        // the crash reason first.
        assertTrue(logs.get(0).msg.startsWith(GMS + MISSING));
        assertEquals("Google Play services missing -> required-GMS application crashes",
                logs.get(1).msg);
    }
}
