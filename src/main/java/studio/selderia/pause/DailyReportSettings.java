/*
 * A settings dialog for the daily report with an on/off switch, a time button, and three buttons
 * that appear only while something blocks delivery: notification permission, usage access and
 * exact alarms. Each change goes through DailyReportAlarm.configure, and update re-reads the state
 * on every resume, so returning from a system settings screen refreshes the dialog. Static helpers
 * serve the host activity: show, the status line, the first-run permission prompt and the
 * permission result handler. The host must pass its permission results to permissionChanged, where
 * they are matched by request code.
 */
package studio.selderia.pause;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

public final class DailyReportSettings extends DialogFragment {
  private static final String TAG = "daily-report-settings";
  /**
   * This flag, stored in the "pause" preferences, records that the runtime permission dialog has
   * been requested at least once.
   */
  private static final String PROMPTED = "reportNotificationPrompted";
  private static final int REQUEST_NOTIFICATIONS = 815;
  private Switch toggle;
  private Button time, notifications, usage, exact;

  static void show(Activity activity) {
    // The tag check keeps repeated taps from stacking dialogs.
    if (activity.getFragmentManager().findFragmentByTag(TAG) == null)
      new DailyReportSettings().show(activity.getFragmentManager(), TAG);
  }

  static String clock(int minuteOfDay) {
    // For example, 1290 gives "21:30" and 5 gives "00:05"; Locale.ROOT keeps ASCII digits.
    return String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
  }

  static String status(Activity activity) {
    if (!DailyReportAlarm.enabled(activity)) return "已关闭";
    String clock = clock(DailyReportAlarm.minuteOfDay(activity));
    // There are three outcomes: off, on with notifications allowed, or the time followed by a hint
    // that notifications still need enabling.
    return DailyReportAlarm.notificationsAllowed(activity)
            ? "每天 " + clock : clock + " · 待开启通知";
  }

  static void firstPrompt(Activity activity) {
    // The prompt fires only once per install on Android 13 and later, only while reports are on
    // and the permission is missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && DailyReportAlarm.enabled(activity) && !asked(activity)
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED)
      requestNotifications(activity);
  }

  private static boolean asked(Activity activity) {
    return activity.getSharedPreferences("pause", Context.MODE_PRIVATE).getBoolean(PROMPTED, false);
  }

  // Asks for the runtime permission while the system still allows it, otherwise opens notification settings.
  static void requestNotifications(Activity activity) {
    DailyReportAlarm.ensureChannel(activity);
    // The system dialog is used if it has never been requested, or if the rationale flag says it
    // can still appear; otherwise the user is sent to settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
            && (!asked(activity) || activity.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS))) {
      // The flag is written before the request so that the next call knows the first request was
      // used.
      activity.getSharedPreferences("pause", Context.MODE_PRIVATE)
              .edit().putBoolean(PROMPTED, true).apply();
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
              REQUEST_NOTIFICATIONS);
      return;
    }
    boolean appAllowed = activity.getSystemService(NotificationManager.class)
            .areNotificationsEnabled();
    // When app-level notifications are on, the block must be the report channel, so that channel's
    // page opens; otherwise the app's notification page opens.
    Intent settings = new Intent(appAllowed
            ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    if (appAllowed) settings.putExtra(Settings.EXTRA_CHANNEL_ID, DailyReportAlarm.CHANNEL);
    open(activity, settings);
  }

  static void permissionChanged(Activity activity, int requestCode) {
    // Other request codes are ignored; refresh then reschedules because the permission state may
    // have changed.
    if (requestCode != REQUEST_NOTIFICATIONS) return;
    DailyReportAlarm.refresh(activity);
    DailyReportSettings dialog = (DailyReportSettings)
            activity.getFragmentManager().findFragmentByTag(TAG);
    if (dialog != null) dialog.update();
  }

  @Override public Dialog onCreateDialog(Bundle ignored) {
    Activity activity = getActivity();
    Ui ui = new Ui(activity);
    LinearLayout panel = ui.column();
    ui.pad(panel, 22, 8);
    toggle = new Switch(activity);
    toggle.setText("每日推送");
    toggle.setTextSize(17);
    toggle.setTextColor(ui.ink);
    toggle.setMinHeight(ui.dp(50));
    toggle.setChecked(DailyReportAlarm.enabled(activity));
    panel.addView(toggle);
    panel.addView(ui.label("汇总当天用过的应用和使用时长。", 14, ui.secondaryInk));
    ui.gap(panel, 12);
    time = ui.button("", false, () -> {
      // The tag guard stops a second time picker from stacking over the first.
      if (getChildFragmentManager().findFragmentByTag("report-clock") == null)
        new ClockPicker().show(getChildFragmentManager(), "report-clock");
    });
    panel.addView(time);
    notifications = ui.button("开启报告通知", false, () -> requestNotifications(activity));
    usage = ui.button("授权读取应用使用时长", false, () ->
            open(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    packageUri(activity))));
    exact = ui.button("允许待机准点推送", false, () -> {
      // exactAllowed is only false on Android 12 and later, so the button is only shown where this
      // screen exists.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        open(activity, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                packageUri(activity)));
    });
    panel.addView(notifications);
    panel.addView(usage);
    panel.addView(exact);
    // The listener is attached after setChecked, so setting the initial state does not call
    // configure.
    toggle.setOnCheckedChangeListener((button, enabled) -> {
      DailyReportAlarm.configure(activity, enabled, DailyReportAlarm.minuteOfDay(activity));
      update();
      // The permission is only prompted for when the switch is turned on.
      if (enabled) firstPrompt(activity);
    });
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(panel);
    return new AlertDialog.Builder(activity)
            .setTitle("每日报告").setView(scroll).setPositiveButton("完成", null).create();
  }

  @Override public void onResume() {
    super.onResume();
    update();
  }

  private void update() {
    Activity activity = getActivity();
    // The method returns early when detached, or before onCreateDialog has built the views.
    if (activity == null || time == null) return;
    boolean enabled = DailyReportAlarm.enabled(activity);
    time.setText("推送时间  " + clock(DailyReportAlarm.minuteOfDay(activity)));
    time.setEnabled(enabled);
    boolean notifyAllowed = DailyReportAlarm.notificationsAllowed(activity);
    notifications.setVisibility(enabled && !notifyAllowed ? View.VISIBLE : View.GONE);
    boolean usageAllowed = DailyUsage.authorized(activity);
    usage.setVisibility(enabled && !usageAllowed ? View.VISIBLE : View.GONE);
    boolean exactBlocked = !DailyReportAlarm.exactAllowed(activity);
    // The exact-alarm button shows only after notifications and usage access are both granted.
    exact.setVisibility(
            enabled && notifyAllowed && usageAllowed && exactBlocked ? View.VISIBLE : View.GONE);
    if (activity instanceof Main) ((Main) activity).updateReportStatus();
  }

  private static Uri packageUri(Activity activity) {
    return Uri.parse("package:" + activity.getPackageName());
  }

  // Falls back to broader settings screens when the specific one cannot be opened.
  private static void open(Activity activity, Intent intent) {
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // The fallbacks run from usage access with a package Uri, to the generic usage screen, to
      // app details, to a toast; the chain ends because app details is the last step.
      if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(intent.getAction())
              && intent.getData() != null)
        open(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
      else if (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction()))
        open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                packageUri(activity)));
      else
        Toast.makeText(activity, "当前无法打开系统设置", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The picker runs as a child of the settings dialog, because its callback casts
   * getParentFragment to DailyReportSettings.
   */
  public static final class ClockPicker extends DialogFragment {
    @Override public Dialog onCreateDialog(Bundle ignored) {
      Activity activity = getActivity();
      int current = DailyReportAlarm.minuteOfDay(activity);
      return new TimePickerDialog(activity, (view, hour, minute) -> {
        // The picker keeps the current on/off flag and uses a 24-hour clock; for example, 7:30 is
        // stored as 450.
        DailyReportAlarm.configure(activity, DailyReportAlarm.enabled(activity),
                hour * 60 + minute);
        ((DailyReportSettings) getParentFragment()).update();
      }, current / 60, current % 60, true);
    }
  }
}
