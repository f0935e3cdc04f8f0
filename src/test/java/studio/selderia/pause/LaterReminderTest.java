/*
 * Tests the "15 分钟后提醒" choice on the pause screen. It must finish the screen and go home, count a
 * leave and record a put-down, and arm a `LaterReminder` alarm 15 minutes after the tap. A fresh
 * Gate connection must arm the alarm again, and firing it posts a notification that opens the
 * target. Without notification permission, the screen first asks for it and completes the same way
 * once the permission is granted.
 */
package studio.selderia.pause;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class LaterReminderTest {
    private static final String VIDEO = Phone.VIDEO;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Gate> gate;

    @Before public void setUp() {
        Phone.makeTarget();
        gate = Phone.connect();
    }

    @After public void tearDown() { gate.destroy(); }

    /**
     * Finds the alarm whose `PendingIntent` targets `LaterReminder`, or returns null when none is
     * scheduled.
     */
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
        // The day's leave counter for the target, under the key date + ".leave." + package, must
        // be exactly 1.
        assertEquals(1, app.getSharedPreferences("pause", Context.MODE_PRIVATE)
                .getInt(LocalDate.now() + ".leave." + VIDEO, 0));
        assertTrue(Insights.lastPutDown(app, VIDEO) > 0);
        // The trigger time minus 15 minutes must fall between the tap and now, so the delay is
        // counted from the moment of the tap.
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
        Interruption screen = Phone.pauseTarget(gate.get());
        long tapped = System.currentTimeMillis();
        Phone.click(screen, "15 分钟后提醒");
        assertWentHomeWithReminder(screen, tapped);

        // A reboot drops every alarm; the service connecting again arms the reminder anew.
        ShadowAlarmManager.ScheduledAlarm lost = reminderAlarm();
        // Cancelling the alarm stands for the alarms a reboot drops.
        app.getSystemService(AlarmManager.class).cancel(lost.operation);
        gate.destroy();
        gate = Phone.connect();
        ShadowAlarmManager.ScheduledAlarm armed = reminderAlarm();
        // The re-armed alarm keeps the original trigger time rather than starting a new 15
        // minutes.
        assertEquals(lost.triggerAtTime, armed.triggerAtTime);
        assertNull(posted());

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(armed);
        ShadowLooper.idleMainLooper();
        Notification notice = posted();
        assertNotNull(notice);
        // Tapping the reminder opens the target's package.
        assertEquals(VIDEO, shadowOf(notice.contentIntent).getSavedIntent().getPackage());
    }

    @Test public void asksForNotificationsFirstThenCompletes() {
        Interruption screen = Phone.pauseTarget(gate.get());
        Phone.click(screen, "15 分钟后提醒");
        // Without the permission, the screen stays open and no alarm is armed; only the permission
        // is requested.
        assertFalse(screen.isFinishing());
        assertNull(reminderAlarm());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long granted = System.currentTimeMillis();
        // The permission result is delivered by hand, with the request code the screen used.
        screen.onRequestPermissionsResult(
                shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertWentHomeWithReminder(screen, granted);
    }
}
