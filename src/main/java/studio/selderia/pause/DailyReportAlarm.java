/*
 * Schedules and posts a once-a-day usage report notification at a user-chosen minute of the day.
 * It keeps its state in a private preferences store: an on/off flag, the minute, a revision
 * counter, the saved due slot and one "sent/" flag per delivered day. configure and refresh plan
 * the next slot through DailyReportTime.plan and then either fire at once or arm alarms. onReceive
 * sends the FIRE and FALLBACK broadcasts to deliver on one background thread and sends every other
 * action to refresh. deliver plans and marks the slot under the class lock, builds the report
 * outside it, then re-checks the settings before posting. The listener and preparing fields are
 * only touched while the class monitor is held.
 */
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
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DailyReportAlarm extends BroadcastReceiver {

  /**
   * The other keys used below are "revision", "due", "day" and one "sent/<date>" flag for each
   * delivered day.
   */
  static final String STORE = "dailyReport", ENABLED = "enabled", MINUTE = "minute";
  static final String CHANNEL = "daily_report";
  /**
   * FIRE comes from the exact alarm, the listener or a direct broadcast, and FALLBACK from the
   * inexact alarm; both lead to deliver, whose re-plan and re-checks decide whether anything is
   * posted.
   */
  private static final String FIRE = "studio.selderia.pause.DAILY_REPORT",
          FALLBACK = "studio.selderia.pause.DAILY_REPORT_FALLBACK";
  /**
   * One id is shared by every report, and the "report/<date>" tag tells the days apart, so
   * refresh's cleanup matches on the tag prefix.
   */
  private static final int NOTIFICATION_ID = 2300;
  /**
   * A single thread runs deliveries one after another, so two broadcasts for the same slot never
   * build reports at the same time.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * This is used only when an exact PendingIntent alarm cannot be set; it lives in this process
   * and is cancelled before each re-arm.
   */
  private static AlarmManager.OnAlarmListener listener;
  // Slot whose report is currently being built; refresh leaves it alone meanwhile.
  private static DailyReportTime.Slot preparing;

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    // Reports are on by default until the user switches them off.
    return store(context).getBoolean(ENABLED, true);
  }

  static int minuteOfDay(Context context) {
    return store(context).getInt(MINUTE, DailyReportTime.DEFAULT_MINUTE);
  }

  /**
   * Recreating an existing channel leaves the importance the user chose unchanged, so this runs
   * before each scheduling pass and permission request.
   */
  static void ensureChannel(Context context) {
    context.getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL,
                    "每日使用报告", NotificationManager.IMPORTANCE_DEFAULT));
  }

  static boolean notificationsAllowed(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (!manager.areNotificationsEnabled()
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED))
      return false;
    // A channel that has not been created yet counts as allowed, since ensureChannel creates it at
    // default importance.
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static boolean exactAllowed(Context context) {
    // Before Android 12, exact alarms need no special permission.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  static synchronized void configure(Context context, boolean enabled, int minuteOfDay) {
    // The valid range is 0..1439; for example, 21:30 is 1290.
    if (minuteOfDay < 0 || minuteOfDay >= 24 * 60)
      throw new IllegalArgumentException("minute");
    SharedPreferences preferences = store(context);
    SharedPreferences.Editor edit = preferences.edit()
            .putBoolean(ENABLED, enabled).putInt(MINUTE, minuteOfDay);
    // The getters still read the old values because the editor is applied only afterwards; a real
    // change bumps revision and drops the saved slot, so an in-flight deliver sees the mismatch
    // and discards its report.
    if (enabled != enabled(context) || minuteOfDay != minuteOfDay(context)) {
      long revision = preferences.getLong("revision", 0L) + 1;
      edit.putLong("revision", revision).remove("due").remove("day");
    }
    edit.apply();
    // apply updates the in-memory preferences at once, so refresh already reads the new values.
    refresh(context);
  }

  static synchronized void refresh(Context context) {
    Context app = context.getApplicationContext();
    if (!enabled(app)) {
      stopListener(app.getSystemService(AlarmManager.class));
      AlarmManager alarms = app.getSystemService(AlarmManager.class);
      alarms.cancel(tick(app, FIRE));
      alarms.cancel(tick(app, FALLBACK));
      NotificationManager notifications = app.getSystemService(NotificationManager.class);
      // Only notifications carrying post's "report/" tag are removed.
      for (StatusBarNotification posted : notifications.getActiveNotifications())
        if (posted.getId() == NOTIFICATION_ID && posted.getTag() != null
                && posted.getTag().startsWith("report/"))
          notifications.cancel(posted.getTag(), NOTIFICATION_ID);
      return;
    }
    ensureChannel(app);
    SharedPreferences prefs = store(app);
    long now = System.currentTimeMillis();
    DailyReportTime.Slot slot = DailyReportTime.plan(now, ZoneId.systemDefault(), minuteOfDay(app),
            saved(prefs), day -> prefs.getBoolean("sent/" + day, false));
    // If this slot is the one deliver is building, nothing is saved or armed; deliver's finally
    // block reschedules instead.
    if (slot.same(preparing)) return;
    save(prefs, slot);
    // A due time that has already passed is delivered by sending FIRE directly instead of waiting
    // for an alarm.
    if (slot.at <= now) app.sendBroadcast(tickIntent(app, FIRE));
    else arm(app, slot.at);
  }

  private static DailyReportTime.Slot saved(SharedPreferences prefs) {
    // A missing "due" means there is no saved slot, which configure forces by removing it; "day"
    // is stored as an epoch day.
    if (!prefs.contains("due")) return null;
    return new DailyReportTime.Slot(LocalDate.ofEpochDay(prefs.getLong("day", 0)),
            prefs.getLong("due", 0));
  }

  private static void save(SharedPreferences prefs, DailyReportTime.Slot slot) {
    prefs.edit().putLong("due", slot.at).putLong("day", slot.day.toEpochDay()).apply();
  }

  private static Intent tickIntent(Context app, String action) {
    return new Intent(app, DailyReportAlarm.class).setAction(action);
  }

  private static PendingIntent tick(Context app, String action) {
    // With a fixed request code and action, each action maps to one PendingIntent that later arm
    // and cancel calls reuse.
    return PendingIntent.getBroadcast(app, 0, tickIntent(app, action),
            PendingIntent.FLAG_IMMUTABLE);
  }

  private static void stopListener(AlarmManager alarms) {
    if (listener != null) {
      alarms.cancel(listener);
      listener = null;
    }
  }

  // Always sets an inexact fallback; adds an exact alarm when permitted, otherwise an in-process listener.
  private static void arm(Context app, long due) {
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    stopListener(alarms);
    // The inexact fallback is set before anything else, so delivery still has a route if the exact
    // options fail below.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, tick(app, FALLBACK));
    PendingIntent exact = tick(app, FIRE);
    // A SecurityException, such as a permission withdrawn between the check and the call, falls
    // through to the listener path.
    if (exactAllowed(app))
      try {
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, exact);
        return;
      } catch (SecurityException ignored) {
      }
    // Clears an exact alarm left from an earlier arm so it cannot fire at a stale time.
    alarms.cancel(exact);
    // The listener re-broadcasts FIRE, so it goes through onReceive exactly as the PendingIntent
    // alarm does.
    listener = () -> app.sendBroadcast(tickIntent(app, FIRE));
    try {
      alarms.setExact(AlarmManager.RTC_WAKEUP, due, "一息 · 每日使用报告", listener,
              new Handler(Looper.getMainLooper()));
    } catch (SecurityException ignored) {
      // Cleared so that stopListener finds nothing to cancel later.
      listener = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Context app = context.getApplicationContext();
    String action = intent.getAction();
    if (!FIRE.equals(action) && !FALLBACK.equals(action)) {
      refresh(app);
      return;
    }
    // goAsync keeps the broadcast alive while the worker runs, and finish sits in finally so it is
    // released even when deliver throws.
    PendingResult pending = goAsync();
    worker.execute(() -> {
      try {
        deliver(app);
      } finally {
        pending.finish();
      }
    });
  }

  private static void deliver(Context app) {
    SharedPreferences prefs = store(app);
    DailyReportTime.Slot due;
    long revision;
    synchronized (DailyReportAlarm.class) {
      if (!enabled(app)) return;
      long now = System.currentTimeMillis();
      due = DailyReportTime.plan(now, ZoneId.systemDefault(), minuteOfDay(app),
              saved(prefs), day -> prefs.getBoolean("sent/" + day, false));
      // If the slot is not due yet, for example after an early broadcast, it is saved and re-armed
      // and nothing is built.
      if (due.at > now) {
        save(prefs, due);
        arm(app, due.at);
        return;
      }
      save(prefs, due);
      // This revision snapshot is compared after the build to detect a configure call made in the
      // meantime.
      revision = prefs.getLong("revision", 0L);
      preparing = due;
      // The next slot is armed before building, with this day counted as done, so a later report
      // is scheduled even if the build never finishes.
      arm(app, following(app, now, due.day).at);
    }
    try {
      // Returning here leaves no "sent/" flag, but the finally block still moves the schedule past
      // this day.
      if (!notificationsAllowed(app)) return;
      DailyReportSummary report = DailyReportSummary.load(app, due.day);
      synchronized (DailyReportAlarm.class) {
        // Settings may have changed while the report was being built.
        if (!enabled(app) || revision != prefs.getLong("revision", 0L)
                || !due.same(saved(prefs)) || System.currentTimeMillis() < due.at
                || !notificationsAllowed(app))
          return;
        post(app, due.day, report);
        // The day is marked sent only after the notification has been posted.
        prefs.edit().putBoolean("sent/" + due.day, true).apply();
      }
    } catch (RuntimeException error) {
      Log.w("DailyReport", "Unable to deliver daily report", error);
    } finally {
      synchronized (DailyReportAlarm.class) {
        preparing = null;
        long now = System.currentTimeMillis();
        // A settings change during the build hands back to refresh; otherwise the slot after this
        // day is saved and armed.
        if (!enabled(app) || revision != prefs.getLong("revision", 0L)
                || !due.same(saved(prefs)) || now < due.at)
          refresh(app);
        else {
          DailyReportTime.Slot next = following(app, now, due.day);
          save(prefs, next);
          arm(app, next.at);
        }
      }
    }
  }

  private static DailyReportTime.Slot following(Context app, long now, LocalDate done) {
    SharedPreferences prefs = store(app);
    // Plans with no saved slot and treats the done day as sent even though its flag may not be
    // written, so the plan moves past it.
    return DailyReportTime.plan(now, ZoneId.systemDefault(), minuteOfDay(app), null,
            day -> day.equals(done) || prefs.getBoolean("sent/" + day, false));
  }

  private static void post(Context app, LocalDate day, DailyReportSummary report) {
    // A data Uri unique to each day gives every day its own PendingIntent, since request code 0
    // and FLAG_IMMUTABLE would otherwise reuse an earlier day's extras.
    Intent details = new Intent(app, Timeline.class)
            .setData(Uri.fromParts("yixi-report", day.toString(), null))
            .putExtra("report_date", day.toString());
    PendingIntent open = PendingIntent.getActivity(app, 0, details,
            PendingIntent.FLAG_IMMUTABLE);
    // The month and day are written without zero padding.
    String title = day.getMonthValue() + "月" + day.getDayOfMonth() + "日 · 使用日报";
    // Private visibility hides the report text on a secure lock screen, and the tap opens Timeline
    // for that day.
    Notification notice = new Notification.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(title)
            .setContentText(report.headline)
            .setStyle(new Notification.BigTextStyle().bigText(report.details))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
    app.getSystemService(NotificationManager.class).notify("report/" + day, NOTIFICATION_ID, notice);
  }
}
