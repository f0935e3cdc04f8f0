package studio.selderia.pause;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

/**
 * "15 分钟后提醒": remembers a due time per target and posts a notification when it comes.
 * Due times are wall-clock millis, so a reminder survives a reboot; resume arms them again.
 */
public final class LaterReminder extends BroadcastReceiver {
    static final long DELAY_MS = 15 * 60_000L;
    private static final String STORE = "laterReminder", CHANNEL = "later_reminder";
    private static final String FIRE = "studio.selderia.pause.LATER_REMINDER";
    private static final int REQUEST_NOTIFICATIONS = 816, NOTIFICATION_ID = 2301;

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    static void request(Interruption screen, String target) {
        // Asked first where posting needs the permission; onPermissionResult carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && screen.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            screen.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
            return;
        }
        schedule(screen, target);
    }

    static void onPermissionResult(Interruption screen, int requestCode) {
        if (requestCode != REQUEST_NOTIFICATIONS) return;
        // Scheduled whatever the answer: the user chose to put the app down either way.
        schedule(screen, screen.getIntent().getStringExtra("target"));
    }

    private static void schedule(Interruption screen, String target) {
        if (target != null) {
            long due = System.currentTimeMillis() + DELAY_MS;
            store(screen).edit().putLong(target, due).apply();
            arm(screen.getApplicationContext(), target, due);
        }
        screen.reminderScheduled();
    }

    static void resume(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : store(app).getAll().entrySet()) {
            long due = (Long) entry.getValue();
            if (due <= now) post(app, entry.getKey());
            else arm(app, entry.getKey(), due);
        }
    }

    private static void arm(Context app, String target, long due) {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The package in the data URI gives each target its own PendingIntent.
        PendingIntent fire = PendingIntent.getBroadcast(app, 0,
                new Intent(app, LaterReminder.class).setAction(FIRE)
                        .setData(Uri.fromParts("yixi-later", target, null)),
                PendingIntent.FLAG_IMMUTABLE);
        if (DailyReportAlarm.exactAllowed(app))
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, fire);
                return;
            } catch (SecurityException ignored) {
            }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, fire);
    }

    @Override public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (FIRE.equals(intent.getAction()) && data != null)
            post(context.getApplicationContext(), data.getSchemeSpecificPart());
    }

    private static void post(Context app, String target) {
        // A reminder already posted, by resume or an earlier alarm, is not posted again.
        if (!store(app).contains(target)) return;
        store(app).edit().remove(target).apply();
        String name = UsageRanking.appName(app, target);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "稍后提醒", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder notice = new Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle("15 分钟到了")
                .setContentText("你想稍后再打开「" + name + "」，现在可以了。")
                .setAutoCancel(true);
        // Tapping opens the app itself, which Gate then pauses as usual.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(target);
        if (launch != null) notice.setContentIntent(PendingIntent.getActivity(app, 0,
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        notifications.notify("later/" + target, NOTIFICATION_ID, notice.build());
    }
}
