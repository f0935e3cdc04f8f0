package studio.selderia.pause;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaterReminderTest {
    static final String VIDEO = "com.example.video";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Gate> gate;

    @Before public void setUp() {
        makeTarget(app);
        gate = connect();
    }

    @After public void tearDown() { gate.destroy(); }

    static void install(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Installs 视频, turns the service on and picks 视频 as the one app to pause. */
    static void makeTarget(Application app) {
        install(app, VIDEO, "视频");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, Gate.class).flattenToString());
        app.getSharedPreferences("pause", Context.MODE_PRIVATE).edit()
                .putStringSet("targets", Collections.singleton(VIDEO)).commit();
    }

    static ServiceController<Gate> connect() {
        // A screen an earlier test left open would be adopted as this connection's prompt.
        Intent leftOver = Interruption.currentRequest();
        if (leftOver != null) Interruption.dismiss(leftOver);
        ServiceController<Gate> gate = Robolectric.buildService(Gate.class).create();
        gate.get().onServiceConnected();
        return gate;
    }

    static void openTarget(Gate gate) {
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName(VIDEO);
        window.setClassName(VIDEO + ".Main");
        window.setEventTime(SystemClock.uptimeMillis());
        gate.onAccessibilityEvent(window);
    }

    /** Opens the target as Gate sees it and shows the pause screen Gate starts. */
    static Interruption pauseTarget(Gate gate) {
        openTarget(gate);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Interruption.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Interruption.class, started).setup().get();
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (alarm.operation != null && LaterReminder.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    private void assertWentHomeWithReminder(Interruption screen, long tapped) {
        assertTrue(screen.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, app.getSharedPreferences("pause", Context.MODE_PRIVATE)
                .getInt(LocalDate.now() + ".leave." + VIDEO, 0));
        assertTrue(Insights.lastPutDown(app, VIDEO) > 0);
        long due = reminderAlarm().triggerAtTime - 15 * 60_000L;
        assertTrue(due >= tapped && due <= System.currentTimeMillis());
    }

    private Notification posted() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.extras.getString(Notification.EXTRA_TEXT).contains("「视频」")) return n;
        return null;
    }

    @Test public void laterReminderGoesHomeAndFiresAfterAReboot() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Interruption screen = pauseTarget(gate.get());
        long tapped = System.currentTimeMillis();
        click(screen.getWindow().getDecorView(), "15 分钟后提醒");
        assertWentHomeWithReminder(screen, tapped);

        // A reboot drops every alarm; the service connecting again arms the reminder anew.
        ShadowAlarmManager.ScheduledAlarm lost = reminderAlarm();
        app.getSystemService(AlarmManager.class).cancel(lost.operation);
        gate.destroy();
        gate = connect();
        ShadowAlarmManager.ScheduledAlarm armed = reminderAlarm();
        assertEquals(lost.triggerAtTime, armed.triggerAtTime);
        assertNull(posted());

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(armed);
        ShadowLooper.idleMainLooper();
        Notification notice = posted();
        assertNotNull(notice);
        assertEquals(VIDEO, shadowOf(notice.contentIntent).getSavedIntent().getPackage());
    }

    @Test public void asksForNotificationsFirstThenCompletes() {
        Interruption screen = pauseTarget(gate.get());
        click(screen.getWindow().getDecorView(), "15 分钟后提醒");
        assertFalse(screen.isFinishing());
        assertNull(reminderAlarm());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long granted = System.currentTimeMillis();
        screen.onRequestPermissionsResult(
                shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertWentHomeWithReminder(screen, granted);
    }
}
