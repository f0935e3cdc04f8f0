/*
 * Watches accessibility window and click events to track which app is in the foreground. When a
 * package from the "targets" preference set comes forward without a live grant, it starts the
 * Interruption activity with a request intent kept in `pending`. Grants live in the "pause"
 * SharedPreferences under per-package keys for deadline, start, away time, return source and
 * reason, all on the elapsedRealtime clock: allowSession writes them, and handleForeground and
 * resumeDeadline read them back. While a timed grant runs, a one-second tick keeps a top overlay
 * banner showing the remaining time, and on expiry it clears the grant and interrupts again.
 * Static entry points reach the running instance through `connected`, so Interruption and this
 * service share `pending` and `active`, while screen broadcasts, focus mode and preference changes
 * reset or recheck that state.
 */
package studio.selderia.pause;

import android.accessibilityservice.AccessibilityService;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/**
 * Accessibility callbacks, the screen receiver and every handler runnable run on the main looper
 * and share the mutable fields below without locking. Only the recovery lookup in
 * recoverForeground runs on its own thread, and it posts its result back to the handler before
 * touching any state.
 */
public class Gate extends AccessibilityService
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Banner background in ARGB. pulseTimes animates from it to FLASH_COLOR and back again.
     */
    private static final int BASE_COLOR = 0xEC254A3D;
    private static final int FLASH_COLOR = 0xFFFFC857;
    /**
     * Each prefix below gets the package name appended. This one holds the grant deadline in
     * elapsedRealtime milliseconds; other code treats an absent key as no timed grant.
     */
    private static final String TIMER = "timer.until.";
    /**
     * Start of the current grant in elapsedRealtime milliseconds; used to compute elapsed minutes
     * and the granted length on expiry.
     */
    private static final String BEGAN = "timer.since.";
    /**
     * elapsedRealtime of the first time the user left a granted app. markTimedAway writes it only
     * once, and resumeDeadline removes it on a valid return.
     */
    private static final String AWAY = "timer.away.";
    /**
     * Package and activity to return to when a timed grant expires; copied from the Interruption
     * request and passed on to the expiry request.
     */
    private static final String SOURCE = "timer.source.";
    private static final String SOURCE_ACTIVITY = "timer.sourceActivity.";
    /**
     * Reason text typed for a grant, reloaded into the banner by schedule.
     */
    private static final String REASON = "timer.reason.";
    /**
     * Holds LocalDate.toString() of the day the package was marked done, so doneToday matches only
     * on the same calendar day.
     */
    private static final String DONE = "doneToday.";
    /**
     * Five-second bound shared by several checks: a recent app update, a recoverable opening, a
     * likely dream window, and the age of an unseen request.
     */
    private static final long RECENT_WINDOW_MS = 5_000;
    /**
     * Instance between onServiceConnected and onDestroy. Static methods return early or work on
     * preferences alone while it is null.
     */
    private static Gate connected;

    private SharedPreferences prefs;
    private final VisitWindow visits = new VisitWindow();
    private final UnlockWindow unlocks = new UnlockWindow();
    private EntertainmentApps entertainment;
    /**
     * Whether the current foreground app was the first one opened after unlock; copied into
     * non-expiry requests.
     */
    private boolean firstAfterUnlock;
    /**
     * Value from visits.entertainment for the current app; only OPENED requests carry it, the
     * others send 0.
     */
    private int entertainmentRun;
    /**
     * Package believed to be in the foreground; the empty string means none, so string comparisons
     * need no null check.
     */
    private String active = "";
    private ComponentName lastSourceActivity;
    private final LaunchOrigin origins = new LaunchOrigin();
    /**
     * True until the first foreground change after creation. That first window is not treated as a
     * known opening by resumeDeadline, and while it is true accepts may adopt an existing pause
     * request.
     */
    private boolean awaitingFirstWindow = true;
    private SplitFocus splitFocus;

    /**
     * Request intent for the pause screen currently shown or being shown. While it is set, the
     * banner and tick stay idle and each return to the same app retries presenting it.
     */
    private Intent pending;
    /**
     * Event time of the opening that produced `pending`; onNoticeClicked matches late notification
     * clicks against it, and 0 turns that matching off.
     */
    private long pendingOpeningTime;
    /**
     * Event time and nanosecond id of the last admitted opening, kept so a late notification click
     * can relabel its origin. A zero grantedVisit means there is nothing to relabel.
     */
    private long grantedOpeningTime;
    private long grantedVisit;
    /**
     * Package with an untimed grant (zero minutes) for the current visit. It lives only in memory
     * and is cleared on screen events and on leaving.
     */
    private String unlimitedPackage;
    /**
     * Keeps at most one retryPrompt posted at a time.
     */
    private boolean retryQueued;
    private ValueAnimator pulse;
    private LinearLayout banner;
    private TextView warning;
    private String reason;
    private String reasonPackage;
    private boolean dreaming;
    /**
     * Cached launchability of checkedSourcePackage, recomputed only when the event package differs
     * from that package.
     */
    private boolean sourceLaunchable;
    /**
     * Bumped on each window change, screen event and connection. recoverForeground captures it and
     * drops its posted result once it has moved on.
     */
    private int windowGeneration;
    private String checkedSourcePackage;
    private String homePackage;
    /**
     * Re-launches the pause screen when the user is back on the target but Interruption is not
     * resumed for this request.
     */
    private final Runnable retryPrompt = () -> {
        retryQueued = false;
        if (pending != null && screenAvailable() && !Interruption.isResumedFor(pending)) {
            presentPending();
        }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable focusEnd = this::focusChanged;
    private final Runnable detourEnd = this::finishSmsDetour;
    /**
     * Foreground package at the last screen-off or dream event; returning to it counts as a
     * restored visit rather than a fresh opening.
     */
    private String beforeSleep;
    /**
     * Package let through once without a check. handleForeground keeps it active while it stays in
     * front, and any other window clears it.
     */
    private String forceAllowed = "";
    /**
     * Last reminder mark reached; -1 makes the next computed mark count as new. reminderTextUntil
     * and reminderTextMinutes hold the temporary "minutes used" text and when it gives way to the
     * remaining time.
     */
    private long reminderMark = -1;
    private long reminderTextUntil;
    private long reminderTextMinutes;

    private final Runnable tick = this::updateRemaining;

    /** 解锁、息屏与屏保事件。 */
    private final BroadcastReceiver screenState = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // On unlock, unlocks.present reports the app that counts as first after unlock, if
            // any, and the method returns without suspending anything.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                long wall = System.currentTimeMillis();
                String first = unlocks.present(wall, SystemClock.elapsedRealtime());
                if (first != null) {
                    Insights.firstAfterUnlock(Gate.this, first, wall);
                    if (first.equals(active)) firstAfterUnlock = true;
                    if (pending != null && first.equals(pending.getStringExtra("target"))) {
                        pending.putExtra("firstAfterUnlock", true);
                    }
                }
                return;
            }
            if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) dreaming = true;
            if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) dreaming = false;
            // Only the screenOff call depends on this condition. The two lines after it run for
            // screen-off and for both dreaming actions.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                unlocks.screenOff();
            if (splitFocus != null) splitFocus.suspend();
            suspendForeground();
        }
    };

    /**
     * Resets per-connection visit state and bumps windowGeneration so recovery posted by an
     * earlier connection is discarded. An existing pause request is adopted if canRestore accepts
     * it and dismissed otherwise. With a pending request, focusChanged re-evaluates focus mode;
     * otherwise foreground recovery is tried only while the screen is usable.
     */
    @Override protected void onServiceConnected() {
        connected = this;
        LaterReminder.resume(this);
        DailyReportAlarm.refresh(this);
        handler.removeCallbacks(detourEnd);
        visits.clearDetour();
        grantedVisit = 0;
        unlimitedPackage = null;
        refreshHomePackage();
        checkedSourcePackage = null;
        origins.clear();
        MediaAccess.discardClicksThrough(SystemClock.uptimeMillis());
        if (SplitFocus.supported(Build.VERSION.SDK_INT) && splitFocus == null)
            splitFocus = new SplitFocus(this);
        // Captured before leaveForeground so the background recovery can tell whether any window
        // or screen event arrived later.
        int generation = ++windowGeneration;
        leaveForeground();
        active = "";
        Intent existing = Interruption.currentRequest();
        if (existing != null) {
            if (canRestore(this, existing)) adopt(existing);
            else Interruption.dismiss(existing);
        }
        if (pending != null) {
            focusChanged();
            return;
        }
        if (screenAvailable()) recoverForeground(generation);
    }

    /** 服务连接后，根据使用记录回补连接前已在前台的目标 App。 */
    private void recoverForeground(int generation) {
        // Looks back through usage records for a target that was already in front before the
        // service connected, and decides whether to resume its timer or interrupt it.
        final Set<String> targets = prefs.getStringSet("targets", java.util.Collections.emptySet());
        if (targets.isEmpty()) return;
        // Earliest start among running timers. A timer without a start key contributes 0, which
        // pushes the lookback to its one-hour cap.
        long start = Long.MAX_VALUE;
        for (String app : targets) {
            if (prefs.getLong(TIMER + app, 0) > 0)
                start = Math.min(start, prefs.getLong(BEGAN + app, 0));
        }
        boolean counting = start != Long.MAX_VALUE;
        boolean focus = FocusMode.remaining(this) > 0;
        // In focus mode this looks back one focus length. Otherwise it looks back as far as the oldest
        // running timer started, capped at one hour. Example: the oldest timer started 10 minutes
        // ago, so since = now - 600,000 - 5,000.
        long lookback = focus ? FocusMode.LENGTH
                : counting ? Math.min(60L * 60 * 1000, Math.max(0, SystemClock.elapsedRealtime() - start)) : 0;
        long connectedAt = System.currentTimeMillis();
        // The extra five seconds widens the window so an app entered just before the oldest start
        // is still found.
        long since = connectedAt - lookback - 5_000;
        // Usage and package-manager queries run off the main thread, and all state changes happen
        // in the posted runnable.
        new Thread(() -> {
            // 本应用刚更新完成时，更新时刻之后的打开可视为新的一次打开。
            long appUpdate = 0;
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    long updated = getPackageManager()
                            .getPackageInfo(getPackageName(), 0).lastUpdateTime;
                    // Only an update that finished within five seconds before connecting counts.
                    // Example: updated 3,000 ms before connectedAt gives appUpdate = updated,
                    // while 7,000 ms before gives 0.
                    if (updated <= connectedAt && connectedAt - updated <= RECENT_WINDOW_MS)
                        appUpdate = updated;
                } catch (android.content.pm.PackageManager.NameNotFoundException ourPackageIsInstalled) {
                    appUpdate = 0;
                }
            }
            // With no running timer, no focus mode and no recent update there is nothing to
            // recover.
            if (!counting && !focus && appUpdate == 0) return;
            DailyUsage.LastForeground last =
                    DailyUsage.focusSince(this, since);
            if (last == null || last.pkg == null
                    || !targets.contains(last.pkg)
                    || isCallWindow(last.pkg, last.activity)) return;
            // An opening missed during the update: the target was entered after the update and
            // before connection, coming from the home screen or a launchable app.
            boolean coveredOpening = appUpdate > 0 && last.activity != null
                    && last.enteredAt >= appUpdate && last.enteredAt <= connectedAt
                    && isHomeOrLaunchableApp(last.from);
            handler.post(() -> {
                // Everything is checked again on the main thread because a window event, screen
                // event or new request may have arrived while the thread ran.
                if (connected != this || generation != windowGeneration
                        || pending != null || !active.isEmpty() || !screenAvailable()
                        || !isEnabled(this) || !DailyUsage.authorized(this)
                        || !isTarget(last.pkg)) return;
                if (FocusMode.remaining(this) > 0) {
                    if (!canPresentRecoveredOpening(System.currentTimeMillis())) return;
                    active = last.pkg;
                    interrupt(active, Trigger.OPENED_DURING_UPDATE, 0);
                    return;
                }
                if (prefs.getLong(TIMER + last.pkg, 0) > 0) {
                    active = last.pkg;
                    long now = SystemClock.elapsedRealtime();
                    long away = prefs.getLong(AWAY + active, -1);
                    // Converts the wall-clock entry time to elapsedRealtime. Example: now =
                    // 1,000,000 and the app was entered 20,000 ms ago, so resumedAt = 980,000. It
                    // is valid only if it is not before the recorded away time.
                    long resumedAt = now - (System.currentTimeMillis() - last.enteredAt);
                    boolean validResume = last.enteredAt > 0
                            && resumedAt >= 0 && resumedAt <= now && resumedAt >= away;
                    if (resumeDeadline(active, validResume ? resumedAt : now,
                            validResume && last.from != null) > 0) schedule();
                    else interrupt(active, Trigger.OPENED_DURING_UPDATE, 0);
                } else if (coveredOpening && canPresentRecoveredOpening(last.enteredAt)) {
                    awaitingFirstWindow = false;
                    active = last.pkg;
                    interrupt(active, Trigger.OPENED_DURING_UPDATE, 0);
                }
            });
        }, "session-recovery").start();
    }

    /**
     * Allows presenting a recovered opening only on API 31 or later and only within five seconds
     * of entry. Example: entered 6,000 ms ago gives false. An empty system action list also
     * returns false.
     */
    private boolean canPresentRecoveredOpening(long enteredAt) {
        long age = System.currentTimeMillis() - enteredAt;
        if (Build.VERSION.SDK_INT < 31 || age < 0 || age > RECENT_WINDOW_MS) return false;
        List<AccessibilityNodeInfo.AccessibilityAction> actions = getSystemActions();
        if (actions.isEmpty()) return false;
        // 通知栏展开时不呈现。
        for (AccessibilityNodeInfo.AccessibilityAction action : actions)
            if (action.getId() == GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
                return false;
        return true;
    }

    /**
     * Our own package never counts. A package qualifies if it has a home activity or a launch
     * intent.
     */
    private boolean isHomeOrLaunchableApp(String pkg) {
        if (pkg == null || pkg.equals(getPackageName())) return false;
        android.content.pm.PackageManager pm = getPackageManager();
        return pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(pkg), 0) != null || pm.getLaunchIntentForPackage(pkg) != null;
    }

    /**
     * Lets a caller set the foreground package and the reason shown in the banner on the running
     * instance. clearReason first removes any older banner, and the reason is kept only while the
     * screen is usable.
     */
    static void prepareReason(String pkg, String value) {
        Gate service = connected;
        if (service == null) return;
        service.clearReason();
        service.active = pkg;
        if (service.screenAvailable()) {
            service.reasonPackage = pkg;
            service.reason = value;
        }
    }

    private boolean screenAvailable() {
        return !dreaming
                && getSystemService(android.os.PowerManager.class).isInteractive()
                && !getSystemService(android.app.KeyguardManager.class).isKeyguardLocked();
    }

    /** 顶部浮层：打开原因、剩余时间和“办完了”按钮。 */
    private void showBanner() {
        // Shows at most one banner, never while a pause request is pending, and only for a target
        // in the foreground.
        if (banner != null || pending != null || !screenAvailable() || !isTarget(active)) return;
        Ui ui = new Ui(this);
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setBackground(ui.shape(BASE_COLOR, 16));
        ui.pad(item, 14, 5);
        if (reason != null) {
            TextView message = ui.label(reason, 14, 0xFFFFFFFF);
            message.setGravity(Gravity.CENTER);
            // Caps the reason width at the smaller of 360dp and the screen width minus 64dp, so on
            // a 320dp-wide screen it gets 256dp.
            message.setMaxWidth(Math.min(ui.dp(360), getResources().getDisplayMetrics().widthPixels - ui.dp(64)));
            message.setIncludeFontPadding(false);
            message.setMaxLines(2);
            message.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(message);
        }
        warning = ui.label("", 14, ui.highlight);
        warning.setGravity(Gravity.CENTER);
        warning.setIncludeFontPadding(false);
        warning.setVisibility(View.GONE);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        warning.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actions.addView(warning);
        TextView finish = ui.label("办完了", 14, 0xFFFFFFFF);
        ui.pad(finish, 10, 3);
        finish.setGravity(Gravity.CENTER);
        finish.setMinHeight(ui.dp(32));
        finish.setTypeface(Typeface.DEFAULT_BOLD);
        finish.setFocusable(true);
        // The owner is captured so a click arriving after the foreground has changed is rejected
        // by finishVisit.
        final String owner = active;
        finish.setOnClickListener(view -> finishVisit(owner));
        actions.addView(finish);
        item.addView(actions);
        // An accessibility overlay needs no separate overlay permission. Not-focusable plus
        // not-touch-modal lets touches outside the banner reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = ui.dp(4);
        // On API 30 and above the banner is pushed below the status bar and display cutout, using
        // insets that ignore visibility.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager wm = getSystemService(WindowManager.class);
            WindowInsets insets = wm.getCurrentWindowMetrics().getWindowInsets();
            int topInset = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.displayCutout()).top;
            params.setFitInsetsTypes(WindowInsets.Type.navigationBars());
            params.y += topInset;
        }
        params.setTitle("一息 · 打开原因");
        getSystemService(WindowManager.class).addView(item, params);
        banner = item;
        // Records the shown reason for reasonPackage in the day history; nothing is recorded for a
        // banner without a reason.
        if (reason != null) DayHistory.markReason(this, reasonPackage);
    }

    /** 结束本次授权并回到桌面。 */
    private void finishVisit(String target) {
        // Ignored unless the package is the active target with no pending request and holds either
        // the untimed grant or a non-zero timer. The last clause groups as: not unlimited AND no
        // timer.
        if (!target.equals(active) || pending != null || !isTarget(target)
                || !target.equals(unlimitedPackage) && prefs.getLong(TIMER + target, 0) == 0) return;
        putDown(this, target);
        Insights.finished(this, target, 0);
        PauseHistory.record(prefs, java.time.LocalDate.now(), target, false);
        returnHome(this);
    }

    private void pulseThreeTimes() {
        pulseTimes(3);
    }

    /**
     * Callers make sure the banner exists, since its background is cast to GradientDrawable. A
     * repeat count of times-1 gives that many 900 ms cycles; for example, 3 gives two repeats and
     * three flashes in all. Any running pulse is cancelled first.
     */
    private void pulseTimes(int times) {
        if (pulse != null) pulse.cancel();
        GradientDrawable background = (GradientDrawable) banner.getBackground();
        pulse = ValueAnimator.ofArgb(BASE_COLOR, FLASH_COLOR, BASE_COLOR);
        pulse.setDuration(900);
        pulse.setRepeatCount(Math.max(0, times - 1));
        pulse.addUpdateListener(v ->
                background.setColor((Integer) v.getAnimatedValue()));
        pulse.start();
    }

    /**
     * Resets reminder state as well as the banner, so the next schedule recomputes the mark from
     * scratch. The banner is removed immediately so a new one can be added at once.
     */
    private void clearReason() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        reminderMark = -1;
        reminderTextUntil = 0;
        reminderTextMinutes = 0;
        reasonPackage = null;
        reason = null;
        if (banner != null) {
            getSystemService(WindowManager.class).removeViewImmediate(banner);
            banner = null;
            warning = null;
        }
    }

    /**
     * Runs once per second while a timed grant is active. An early return stops the loop, because
     * the repost happens only at the end. Focus mode hands control to focusChanged.
     */
    private void updateRemaining() {
        String foreground = active;
        if (foreground.isEmpty() || pending != null
                || !isTarget(foreground) || !screenAvailable()) return;
        if (FocusMode.remaining(this) > 0) {
            focusChanged();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long end = prefs.getLong(TIMER + foreground, 0);
        if (end == 0) return;
        long started = prefs.getLong(BEGAN + foreground, -1);
        long elapsed = started >= 0 ? Math.max(0, now - started) : 0;
        long remaining = end - now;

        if (remaining <= 0) {
            // Full granted length for the expiry request. Example: started 100,000, end 700,000
            // gives 600,000 ms; without a start it is 0.
            long grantedMillis = started >= 0 ? Math.max(0, end - started) : 0;
            clearReason();
            // Source fields are read before forget deletes them, so the expiry request can still
            // offer a way back.
            String source = prefs.getString(SOURCE + foreground, null);
            String sourceActivity = prefs.getString(SOURCE_ACTIVITY + foreground, null);
            forget(foreground);
            if (isTarget(foreground))
                interrupt(foreground, Trigger.EXPIRED, grantedMillis, 0, source, sourceActivity);
            return;
        }

        // Crossing a new reminder mark shows "minutes used" text for 2.7 seconds and pulses three
        // times. The mark value is used directly as the minute count.
        long mark = Reminder.mark(elapsed);
        if (mark > reminderMark) {
            reminderMark = mark;
            reminderTextMinutes = mark;
            reminderTextUntil = now + 2_700;
            if (banner != null) pulseThreeTimes();
        }
        String text = now < reminderTextUntil
                ? "已用 " + reminderTextMinutes + " 分钟"
                : Reminder.text(remaining);
        showBanner();
        if (warning != null) {
            warning.setText(text);
            warning.setVisibility(View.VISIBLE);
            // In the last ten seconds the text turns white and bold, and each tick adds one pulse.
            boolean finalSeconds = remaining <= 10_000;
            warning.setTextColor(finalSeconds ? 0xFFFFFFFF : getColor(R.color.highlight));
            warning.setTypeface(finalSeconds ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (banner != null && remaining <= 10_000) pulseTimes(1);
        handler.postDelayed(tick, 1_000);
    }

    /** 息屏、解锁或屏保时结束当前前台状态。 */
    private void suspendForeground() {
        // Records the away time before active is cleared, and keeps the package in beforeSleep so
        // the next return counts as a restore.
        markTimedAway(active, SystemClock.elapsedRealtime());
        if (!active.isEmpty()) beforeSleep = active;
        grantedVisit = 0;
        origins.clear();
        visits.clearDetour();
        handler.removeCallbacks(detourEnd);
        unlimitedPackage = null;
        forceAllowed = "";
        pendingOpeningTime = 0;
        MediaAccess.discardClicksThrough(SystemClock.uptimeMillis());
        windowGeneration++;
        leaveForeground();
        cancelRetry();
        // With a pending request, active still names its target so the pause screen stays tied to
        // it after the screen comes back.
        if (pending == null) active = "";
    }

    /**
     * Has no effect during focus mode. Zero minutes grants an untimed visit kept only on the
     * running instance, with timer keys removed; otherwise start and deadline are written, e.g. 10
     * minutes at now = 50,000 gives a deadline of 650,000.
     */
    static void allowSession(Context context, String packageName, int minutes) {
        if (FocusMode.remaining(context) > 0) return;
        if (connected != null)
            connected.unlimitedPackage = minutes == 0
                    ? packageName : null;
        SharedPreferences.Editor edit = context.getSharedPreferences("pause", 0).edit()
                .remove(AWAY + packageName);
        // The reason is saved only when it belongs to this package and the grant is timed; in
        // every other case the key is stored as null.
        edit.putString(REASON + packageName, connected != null
                && packageName.equals(connected.reasonPackage)
                ? (minutes != 0 ? connected.reason : null) : null);
        // When called from the pause screen, the return package and activity come from that
        // screen's request extras.
        if (context instanceof Interruption) {
            Intent requester = ((Interruption) context).getIntent();
            edit.putString(SOURCE + packageName, requester.getStringExtra("return_package"))
                    .putString(SOURCE_ACTIVITY + packageName, requester.getStringExtra("return_activity"));
        }
        if (minutes == 0) {
            edit.remove(BEGAN + packageName)
                    .remove(TIMER + packageName)
                    .remove(SOURCE + packageName)
                    .remove(SOURCE_ACTIVITY + packageName)
                    .apply();
        } else {
            long now = SystemClock.elapsedRealtime();
            edit.putLong(BEGAN + packageName, now)
                    .putLong(TIMER + packageName, now + minutes * 60_000L)
                    .apply();
        }
    }

    /**
     * Lets the package in once. Without a running service it only clears the stored grant, and not
     * during focus mode. With a service it drops `pending` without dismissing the screen and marks
     * the package in forceAllowed, which handleForeground honours.
     */
    static void forceAllowOnce(Context context, String packageName) {
        if (packageName == null) return;
        Gate service = connected;
        if (service == null) {
            if (FocusMode.remaining(context) > 0) return;
            clearGrant(context.getSharedPreferences("pause", 0), packageName);
            return;
        }
        service.cancelRetry();
        service.pending = null;
        service.handler.removeCallbacks(service.tick);
        service.clearReason();
        if (FocusMode.remaining(context) == 0) service.forget(packageName);
        service.unlimitedPackage = null;
        service.forceAllowed = packageName;
        service.active = packageName;
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("pause", 0);
        entertainment = new EntertainmentApps(this);
        // Defaults to -1 when the boot count is unavailable, and the stored default of -2 keeps a
        // first run from counting as the same boot.
        int boot = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        // 计时基于开机以来的时钟，只有同一次开机内 until>0 的计时可沿用，其余一律丢弃。
        boolean sameBoot = prefs.getInt("sessionBoot", -2) == boot;
        SharedPreferences.Editor migration = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(TIMER)) {
                // Timer keys from another boot, or holding 0, are removed together with their
                // start key.
                if (!sameBoot || prefs.getLong(key, 0) == 0) {
                    migration.remove(key)
                            .remove(BEGAN + key.substring(TIMER.length()));
                }
            } else if (!sameBoot && (key.startsWith(BEGAN) || key.startsWith(AWAY)
                    || key.startsWith(SOURCE) || key.startsWith(SOURCE_ACTIVITY)
                    || key.startsWith(REASON))) {
                migration.remove(key);
            }
        }

        // 旧格式只在同一次开机内迁移，旧会话字段随后全部删除。
        String oldPackage = prefs.getString("currentSession", "");
        long oldDeadline = prefs.getLong("sessionDeadline", 0);
        if (sameBoot && !oldPackage.isEmpty() && oldDeadline > 0) {
            migration.putLong(TIMER + oldPackage, oldDeadline)
                    .putLong(BEGAN + oldPackage, prefs.getLong("sessionStarted", -1));
        }
        // Old single-session keys are always dropped, and the current boot count is stored for the
        // next creation.
        migration.remove("currentSession").remove("sessionStarted").remove("sessionDeadline")
                .putInt("sessionBoot", boot)
                .apply();

        // Both registrations are undone in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);
        IntentFilter screenEvents = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenEvents.addAction(Intent.ACTION_USER_PRESENT);
        screenEvents.addAction(Intent.ACTION_DREAMING_STARTED);
        screenEvents.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(screenState, screenEvents);
    }

    /**
     * A change to the focus key re-evaluates focus, but only on the connected instance. A change
     * to the active package's timer, for example from allowSession, restarts the tick. A change to
     * the targets set forgets grants of removed packages and, if the active app is no longer a
     * target, tears down its pause request and banner.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences changed, String key) {
        if (FocusMode.UNTIL.equals(key) && connected == this) focusChanged();
        if ((TIMER + active).equals(key)) schedule();
        if ("targets".equals(key)) {
            for (String storedKey : prefs.getAll().keySet()) {
                if (!storedKey.startsWith(TIMER)) continue;
                String packageName = storedKey.substring(TIMER.length());
                if (!isTarget(packageName)) forget(packageName);
            }
            if (visits.owner != null && !isTarget(visits.owner)) visits.clearDetour();
            if (!isTarget(active)) {
                unlimitedPackage = null;
                dismissPending();
                handler.removeCallbacks(tick);
                clearReason();
            }
        }
    }

    /**
     * Restarts the tick for a timed active package and reloads its reason. Setting reminderMark to
     * the current mark means only the next mark crossing pulses. The first tick is posted right
     * away rather than after a second.
     */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (!active.isEmpty() && prefs.getLong(TIMER + active, 0) > 0) {
            reasonPackage = active;
            reason = prefs.getString(REASON + active, null);
            long started = prefs.getLong(BEGAN + active, -1);
            long elapsed = started >= 0 ? Math.max(0, SystemClock.elapsedRealtime() - started) : 0;
            reminderMark = Reminder.mark(elapsed);
            reminderTextUntil = 0;
            reminderTextMinutes = 0;
            handler.post(tick);
        }
    }

    private void forget(String packageName) {
        clearGrant(prefs, packageName);
    }

    /**
     * Removes every per-package grant key in one edit; the done-today key is left in place.
     */
    private static void clearGrant(SharedPreferences preferences, String packageName) {
        preferences.edit().remove(TIMER + packageName).remove(BEGAN + packageName)
                .remove(AWAY + packageName).remove(SOURCE + packageName)
                .remove(SOURCE_ACTIVITY + packageName)
                .remove(REASON + packageName).apply();
    }

    /** 有授权时记下第一次离开的时刻。 */
    private void markTimedAway(String packageName, long now) {
        // Only the first leave is recorded. An untimed grant has no timer key, so it never records
        // an away time.
        if (prefs.contains(TIMER + packageName) && !prefs.contains(AWAY + packageName))
            prefs.edit().putLong(AWAY + packageName, now).apply();
    }

    /** 返回时授权已失效则清除并返回 0，否则清掉离开记录并返回截止时刻。 */
    private long resumeDeadline(String packageName, long entered, boolean knownOpening) {
        long until = prefs.getLong(TIMER + packageName, 0);
        long away = prefs.getLong(AWAY + packageName, -1);
        if (VisitWindow.staleOnReturn(until, away, entered, knownOpening)) { forget(packageName); return 0; }
        // Removing the away record means the next leave starts a fresh away period.
        if (away >= 0) prefs.edit().remove(AWAY + packageName).apply();
        return until;
    }

    private void leaveForeground() {
        handler.removeCallbacks(tick);
        clearReason();
    }

    private boolean isTarget(String packageName) {
        return prefs.getStringSet("targets", java.util.Collections.emptySet()).contains(packageName);
    }

    /**
     * Resolves the current default home app. The result is null when nothing resolves.
     */
    private void refreshHomePackage() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ComponentName main = home.resolveActivity(getPackageManager());
        homePackage = main == null ? null : main.getPackageName();
    }

    /**
     * Looks at the content description first, then each text item, and returns the first
     * recognised surface kind.
     */
    private static LaunchOrigin.Kind launcherLabel(AccessibilityEvent event) {
        LaunchOrigin.Kind label = LaunchOrigin.surfaceLabel(event.getContentDescription());
        if (label != LaunchOrigin.Kind.UNKNOWN) return label;
        for (CharSequence item : event.getText()) {
            label = LaunchOrigin.surfaceLabel(item);
            if (label != LaunchOrigin.Kind.UNKNOWN) return label;
        }
        return LaunchOrigin.Kind.UNKNOWN;
    }

    /**
     * Clicks on the home app, SystemUI or the active app (other than our own) are kept as
     * launch-origin candidates. The condition groups as home OR systemUi OR (active AND not ours).
     * Only window-state changes go on to the foreground logic.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null) return;
        String pkg = event.getPackageName().toString();
        String cls = event.getClassName() == null ? null : event.getClassName().toString();
        boolean systemUi = pkg.equals("com.android.systemui");
        long at = event.getEventTime();
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (pkg.equals(homePackage) || systemUi || pkg.equals(active) && !pkg.equals(getPackageName()))
                origins.click(pkg, cls, pkg.equals(homePackage), systemUi, at);
            return;
        }
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // 桌面或 SystemUI 只有面板消失、没有面板出现时不算窗口切换。
        if ((pkg.equals(homePackage) || systemUi) && Build.VERSION.SDK_INT >= 28
                && (event.getContentChangeTypes()
                        & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) != 0
                && (event.getContentChangeTypes()
                        & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED) == 0) return;
        // Each counted window change invalidates any foreground recovery still in flight.
        ++windowGeneration;
        HistoryArchive.catchUp(this);
        String keyboard = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD has the form "package/class", so a prefix match identifies the
        // keyboard's window.
        boolean systemWindow = keyboard != null && keyboard.startsWith(pkg + "/")
                || pkg.equals("android") || systemUi;
        boolean renderable = !systemWindow && screenAvailable();
        boolean target = isTarget(pkg);
        // A call screen keeps the visit open for a target dialer or for any InCallActivity window
        // that passes isCallWindow.
        boolean keepsCallVisit = (target || cls != null && cls.endsWith(".InCallActivity"))
                && isCallWindow(pkg, cls);
        if (splitFocus != null) {
            if (!systemWindow && !keepsCallVisit
                    && !pkg.equals(getPackageName()) && renderable
                    && !ForegroundEvents.DREAM_ACTIVITY.equals(cls)) {
                splitFocus.window(pkg, cls);
            } else {
                splitFocus.window(null, null);
            }
        }
        // System windows never change the foreground. A usable SystemUI window can be a launch
        // origin such as the shade or recents, while other system windows clear the origin
        // history.
        if (systemWindow) {
            if (systemUi && screenAvailable()) origins.window(pkg, cls, false, true, launcherLabel(event), at);
            else if (pkg.equals("android") || systemUi) origins.clear();
            handler.removeCallbacks(recoverUnseen);
            return;
        }
        // Our own windows other than Main and Timeline are ignored; those two count as leaving the
        // target.
        if (pkg.equals(getPackageName())) {
            origins.clear();
            // 自家窗口中只有 Main 与 Timeline 算作前台切换。
            String appClass = String.valueOf(event.getClassName());
            if (!Main.class.getName().equals(appClass) && !Timeline.class.getName().equals(appClass))
                return;
        }
        // 通话界面不拦截，结束当前访问。
        if (target && keepsCallVisit) {
            origins.clear();
            dismissPending();
            visits.clearDetour();
            unlimitedPackage = null;
            markTimedAway(active, SystemClock.elapsedRealtime());
            leaveForeground();
            active = "";
            return;
        }
        if (!renderable) {
            origins.clear();
            return;
        }
        if (isPossibleDream(event, pkg)) {
            origins.clear();
            handler.removeCallbacks(recoverUnseen);
            return;
        }
        // Launchability is cached per package. The home package is refreshed whenever the source
        // is not a target.
        if (!pkg.equals(checkedSourcePackage)) {
            checkedSourcePackage = pkg;
            if (!isTarget(pkg)) refreshHomePackage();
            sourceLaunchable = pkg.equals(homePackage) || getPackageManager()
                    .getLaunchIntentForPackage(pkg) != null;
        }

        boolean home = pkg.equals(homePackage);
        boolean foregroundChanged = !pkg.equals(active);
        // A new foreground resets the first-after-unlock and entertainment counters before they
        // are recomputed for launchable apps.
        if (foregroundChanged) {
            firstAfterUnlock = false;
            entertainmentRun = 0;
            if (home) {
                TodayWidget.changed(this);
            } else if (sourceLaunchable && !pkg.equals(getPackageName())) {
                long first = unlocks.window(pkg, SystemClock.elapsedRealtime());
                firstAfterUnlock = first > 0;
                if (firstAfterUnlock) Insights.firstAfterUnlock(this, pkg, first);
                if (entertainment.contains(this, pkg))
                    entertainmentRun = visits.entertainment(pkg, SystemClock.elapsedRealtime());
            }
        }
        // Runs before this window is added to the origin history, so origin resolution sees only
        // the windows that came before the opening.
        handleForeground(pkg, at);
        if (pkg.equals(getPackageName()) || !sourceLaunchable) {
            origins.clear();
        } else {
            // The remembered source activity belongs to one package and is dropped on each package
            // change. A new exported, non-framework activity replaces it.
            if (foregroundChanged) lastSourceActivity = null;
            if (!home && cls != null && (foregroundChanged || lastSourceActivity == null
                    || !cls.equals(lastSourceActivity.getClassName())) && !cls.startsWith("android.")) {
                ComponentName activity = new ComponentName(pkg, cls);
                try {
                    // 只记住可从外部启动的界面，供返回来源时使用。
                    lastSourceActivity = getPackageManager().getActivityInfo(activity, 0).exported
                            ? activity : null;
                } catch (android.content.pm.PackageManager.NameNotFoundException | SecurityException
                        ignored) {
                }
            }
            origins.window(pkg, cls, home, false, home ? launcherLabel(event) : LaunchOrigin.Kind.UNKNOWN, at);
        }
    }

    /**
     * Decides what a new foreground window means: a pass-through, a return after a detour, a valid
     * timed grant, an SMS detour, or a new opening that needs the pause screen.
     */
    private void handleForeground(String entering, long appearedAt) {
        if (!forceAllowed.isEmpty()) {
            if (entering.equals(forceAllowed)) {
                active = entering;
                return;
            }
            forceAllowed = "";
        }
        boolean firstTarget = awaitingFirstWindow;
        awaitingFirstWindow = false;
        // Same package again: the banner is restored, and if a pause request is still outstanding
        // a single retry is queued after 150 ms.
        if (entering.equals(active)) {
            if (entering.equals(reasonPackage)) showBanner();
            if (pending != null && !retryQueued) {
                handler.removeCallbacks(recoverUnseen);
                retryQueued = true;
                handler.postDelayed(retryPrompt, 150);
            }
            return;
        }
        grantedVisit = 0;
        // Returning to the app that was in front before sleep counts as restored and is not
        // treated as a new opening.
        boolean restored = entering.equals(beforeSleep);
        beforeSleep = null;

        long now = SystemClock.elapsedRealtime();
        boolean focusing = FocusMode.remaining(this) > 0;
        boolean sms = entering.equals(android.provider.Telephony.Sms.getDefaultSmsPackage(this));
        boolean home = entering.equals(homePackage);
        // Focus mode never allows a detour return.
        boolean returnedAfterDetour = !focusing && visits.returning(entering, now);
        boolean continuousUnlimited = returnedAfterDetour && visits.unlimited;
        String continuousReason = returnedAfterDetour ? visits.reason : null;
        markTimedAway(active, now);
        // 有授权时经桌面或短信暂离，记下离开的访问以便返回时接续。
        if (!returnedAfterDetour && (home || sms) && pending == null && visits.left(now) == 0
                && (active.equals(unlimitedPackage)
                        || prefs.getLong(TIMER + active, 0) > now))
            visits.depart(active, active.equals(unlimitedPackage), reason, now);
        visits.through(home, sms, now);
        handler.removeCallbacks(detourEnd);
        unlimitedPackage = continuousUnlimited ? entering : null;

        // Any pause request for the previous app is dismissed before the new app becomes active.
        dismissPending();
        leaveForeground();
        active = entering;

        if (!isTarget(entering)) {
            MediaAccess.discardClicksThrough(appearedAt);
            return;
        }
        if (focusing) {
            interrupt(entering, Trigger.OPENED, 0, appearedAt);
            return;
        }
        // A known opening is any window that is neither the first one after creation nor a restore
        // after sleep.
        long deadline = resumeDeadline(entering, now, !firstTarget && !restored);
        // The timed branch runs unless this is an untimed detour return, or a detour return whose
        // deadline is still ahead.
        if (!continuousUnlimited && (!returnedAfterDetour || deadline <= now)) {
            if (deadline > 0) {
                // A valid deadline on what counts as a new opening records an admitted opening
                // with its resolved origin; otherwise the clicks up to now are discarded.
                if (VisitWindow.newAdmittedVisit(deadline, now,
                        firstTarget, restored, returnedAfterDetour)) {
                    NoticeBuffer.Entry freshClick = MediaAccess.takeClickedNotice(entering, appearedAt);
                    grantedOpeningTime = appearedAt;
                    grantedVisit = SystemClock.elapsedRealtimeNanos();
                    LaunchOrigin.Result origin = origins.resolve(entering, appearedAt, freshClick);
                    Insights.admittedOpening(this, entering, grantedVisit,
                            originName(origin.kind));
                } else {
                    MediaAccess.discardClicksThrough(appearedAt);
                }
                schedule();
            } else if (sms && visits.sawSms && !entering.equals(visits.owner)) {
                MediaAccess.discardClicksThrough(appearedAt);
                handler.postDelayed(detourEnd, visits.left(now));
            } else {
                interrupt(entering, Trigger.OPENED, 0, appearedAt);
            }
        } else {
            // A continued visit keeps the reason from before the detour and shows the banner, with
            // the tick only for timed grants.
            reasonPackage = entering;
            reason = continuousReason;
            MediaAccess.discardClicksThrough(appearedAt);
            if (continuousUnlimited) showBanner();
            else schedule();
        }
    }

    /**
     * After the SMS grace period, interrupts the SMS app if it is itself a target, still in front
     * and holding no grant.
     */
    private void finishSmsDetour() {
        visits.clearDetour();
        if (pending == null && isTarget(active) && screenAvailable() && active.equals(
                android.provider.Telephony.Sms.getDefaultSmsPackage(this))
                && !active.equals(unlimitedPackage) && !prefs.contains(TIMER + active))
            interrupt(active, Trigger.OPENED, 0);
    }

    /**
     * While focus mode runs, this re-arms its end callback and interrupts the active target unless
     * it was force-allowed. Once focus ends, a focus-only pause request is withdrawn if the app's
     * earlier grant is still valid.
     */
    private void focusChanged() {
        handler.removeCallbacks(focusEnd);
        long remaining = FocusMode.remaining(this);
        if (remaining > 0) {
            handler.postDelayed(focusEnd, remaining);
            visits.clearDetour();
            if (pending == null && isTarget(active) && screenAvailable()
                    && !active.equals(forceAllowed)) {
                markTimedAway(active, SystemClock.elapsedRealtime());
                handler.removeCallbacks(tick);
                clearReason();
                interrupt(active, Trigger.OPENED, 0);
            }
            return;
        }

        // Groups as: no pending, OR not a focus request, OR (no timer AND not untimed); any of
        // these means there is nothing to withdraw.
        if (pending == null || !pending.getBooleanExtra("focus", false)
                || !prefs.contains(TIMER + active) && !active.equals(unlimitedPackage)) return;
        // 专注结束后，原有授权仍有效则撤下停顿页。
        if (active.equals(unlimitedPackage) || resumeDeadline(
                active, SystemClock.elapsedRealtime(), false) > 0) {
            dismissPending();
            if (active.equals(unlimitedPackage)) showBanner();
            else schedule();
        }
    }

    /**
     * Ends any grant for the package on the running instance; the stored grant is cleared only
     * outside focus mode.
     */
    static void putDown(Context context, String packageName) {
        if (connected != null) {
            connected.visits.clearDetour();
            if (packageName.equals(connected.unlimitedPackage))
                connected.unlimitedPackage = null;
            if (packageName.equals(connected.forceAllowed))
                connected.forceAllowed = "";
            if (packageName.equals(connected.active)) connected.leaveForeground();
        }
        // 专注期间不清除授权记录。
        if (FocusMode.remaining(context) > 0) return;
        clearGrant(context.getSharedPreferences("pause", 0), packageName);
    }

    static void markDoneToday(Context context, String packageName) {
        context.getSharedPreferences("pause", 0).edit()
                .putString(DONE + packageName, java.time.LocalDate.now().toString())
                .apply();
    }

    static boolean doneToday(Context context, String packageName) {
        return java.time.LocalDate.now().toString().equals(
                context.getSharedPreferences("pause", 0).getString(DONE + packageName, null));
    }

    /** 来源 App 的返回入口：优先记录的导出界面，否则用其启动入口。 */
    private static Intent sourceTask(Context context, Intent requester) {
        String source = requester.getStringExtra("return_package");
        String target = requester.getStringExtra("target");
        if (source == null || source.equals(context.getPackageName())
                || source.equals(target)) return null;
        android.content.pm.PackageManager packages = context.getPackageManager();
        String className = requester.getStringExtra("return_activity");
        if (className != null) {
            ComponentName exact = new ComponentName(source, className);
            try {
                android.content.pm.ActivityInfo activity = packages.getActivityInfo(exact, 0);
                if (activity.exported && activity.enabled) return new Intent()
                        .setComponent(exact).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (android.content.pm.PackageManager.NameNotFoundException | SecurityException invalid) {
            }
        }
        return packages.getLaunchIntentForPackage(source);
    }

    static boolean canReturnToSource(Context context, Intent requester) {
        return sourceTask(context, requester) != null;
    }

    /**
     * Falls back to the home screen when there is no source or it cannot be started.
     */
    static void returnToSource(Context context, Intent requester) {
        Intent source = sourceTask(context, requester);
        if (source != null) {
            source.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(source);
                return;
            } catch (android.content.ActivityNotFoundException | SecurityException ignored) {
            }
        }
        returnHome(context);
    }

    private static void returnHome(Context context) {
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A call window is an InCallActivity class, or an android.* class while audio is ringing or in
     * a call, and in both cases it must belong to the default dialer.
     */
    private boolean isCallWindow(String pkg, CharSequence windowClass) {
        if (windowClass == null) return false;
        String className = windowClass.toString();
        if (!className.endsWith(".InCallActivity")) {
            if (!className.startsWith("android.")) return false;
            android.media.AudioManager audio = getSystemService(android.media.AudioManager.class);
            if (audio == null) return false;
            int mode = audio.getMode();
            if (mode != android.media.AudioManager.MODE_RINGTONE
                    && mode != android.media.AudioManager.MODE_IN_CALL) return false;
        }
        android.telecom.TelecomManager telecom = getSystemService(android.telecom.TelecomManager.class);
        return telecom != null && pkg.equals(telecom.getDefaultDialerPackage());
    }

    /**
     * An "android.widget.FrameLayout" event from a target counts as a dream only if that package
     * declares a dream service and was not in the foreground within the last five seconds.
     */
    private boolean isPossibleDream(AccessibilityEvent event, String pkg) {
        String cls = String.valueOf(event.getClassName());
        if (ForegroundEvents.DREAM_ACTIVITY.equals(cls)) return true;
        // 目标 App 自带屏保服务且近期并未在前台时，视为屏保窗口。
        if ("android.widget.FrameLayout".equals(cls) && isTarget(pkg)) {
            Intent dream = new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE)
                    .setPackage(pkg);
            if (getPackageManager().resolveService(dream, 0) == null) return false;
            return !pkg.equals(DailyUsage.foregroundSince(this,
                    System.currentTimeMillis() - RECENT_WINDOW_MS));
        }
        return false;
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names, and
     * each entry is compared with this service's component.
     */
    static boolean isEnabled(Context context) {
        ComponentName service =
                new ComponentName(context, Gate.class);
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        for (String value : enabled.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(value))) return true;
        }
        return false;
    }

    /**
     * OPENED requests count when shown and carry origin and entertainment data. EXPIRED marks
     * expiry and drops the first-after-unlock flag. OPENED_DURING_UPDATE asks the screen to wait
     * for focus.
     */
    private enum Trigger { OPENED, EXPIRED, OPENED_DURING_UPDATE }

    private void interrupt(String packageName, Trigger trigger, long elapsedMillis) {
        interrupt(packageName, trigger, elapsedMillis, 0);
    }

    private void interrupt(String packageName, Trigger trigger, long elapsedMillis,
                           long openedAt) {
        interrupt(packageName, trigger, elapsedMillis, openedAt, null, null);
    }

    /**
     * The "visit" extra stamps the request with elapsedRealtimeNanos, and recoverUnseen reads it
     * back to measure the request's age.
     */
    private static Intent visitRequest(Context context, String packageName, Trigger trigger,
                                       long elapsedMillis, boolean focus) {
        return new Intent(context, Interruption.class)
                .putExtra("target", packageName)
                .putExtra("expired", trigger == Trigger.EXPIRED)
                .putExtra("elapsed", elapsedMillis)
                .putExtra("visit", SystemClock.elapsedRealtimeNanos())
                .putExtra("focus", focus)
                .putExtra("countOnShow", trigger != Trigger.EXPIRED)
                .putExtra("waitForFocus", trigger == Trigger.OPENED_DURING_UPDATE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Does nothing if the service is disabled in settings. Focus mode re-arms focusEnd so the
     * request can be withdrawn when focus ends.
     */
    private void interrupt(String packageName, Trigger trigger, long elapsedMillis,
                           long openedAt, String returnPackage, String returnActivity) {
        if (!isEnabled(this)) return;
        long remaining = FocusMode.remaining(this);
        if (remaining > 0) {
            handler.removeCallbacks(focusEnd);
            handler.postDelayed(focusEnd, remaining);
        }
        pending = visitRequest(this, packageName, trigger, elapsedMillis, remaining > 0)
                .putExtra("firstAfterUnlock", trigger != Trigger.EXPIRED && firstAfterUnlock)
                .putExtra("entertainmentRun", trigger == Trigger.OPENED ? entertainmentRun : 0);
        if (returnPackage != null) pending.putExtra("return_package", returnPackage);
        if (returnActivity != null) pending.putExtra("return_activity", returnActivity);
        pendingOpeningTime = openedAt;
        // Only fresh openings resolve an origin. A notification origin strips any return target,
        // and another-app origin returns to that app and, if it matches, to its remembered
        // activity.
        if (trigger == Trigger.OPENED) {
            NoticeBuffer.Entry fresh = MediaAccess.takeClickedNotice(packageName, openedAt);
            LaunchOrigin.Result origin = origins.resolve(packageName, openedAt, fresh);
            pending.putExtra("origin_kind", originName(origin.kind));
            if (origin.kind == LaunchOrigin.Kind.NOTIFICATION) {
                setNotificationOrigin(pending, fresh);
            } else if (origin.kind == LaunchOrigin.Kind.OTHER_APP) {
                pending.putExtra("origin_package", origin.fromPackage)
                        .putExtra("return_package", origin.fromPackage);
                if (lastSourceActivity != null && origin.fromPackage.equals(lastSourceActivity.getPackageName()))
                        pending.putExtra("return_activity", lastSourceActivity.getClassName());
            }
        }
        presentPending();
    }

    /**
     * Stable strings used in request extras and insights records; any other kind maps to
     * "unknown".
     */
    private static String originName(LaunchOrigin.Kind kind) {
        switch (kind) {
            case HOME: return "home";
            case APP_LIST: return "app_list";
            case RECENTS: return "recents";
            case OTHER_APP: return "app";
            case NOTIFICATION: return "notification";
            default: return "unknown";
        }
    }

    /**
     * Removes return and origin-package extras first so a notification origin never sends the user
     * back to a previous app.
     */
    private static void setNotificationOrigin(Intent request, NoticeBuffer.Entry notice) {
        request.removeExtra("origin_package");
        request.removeExtra("return_package");
        request.removeExtra("return_activity");
        request.putExtra("origin_kind", "notification")
                .putExtra("notice_pkg", notice.pkg)
                .putExtra("notice_title", notice.title)
                .putExtra("notice_text", notice.text);
    }

    /** 通知点击记录晚到时，补记为当前这次打开的来源。 */
    static void onNoticeClicked(String packageName) {
        Gate service = connected;
        if (service == null) return;
        if (service.pending == null) {
            if (service.grantedVisit != 0 && packageName.equals(service.active)) {
                if (MediaAccess.takeClickedNotice(packageName, service.grantedOpeningTime) != null)
                    Insights.admittedOpening(service, packageName,
                            service.grantedVisit, "notification");
            }
            return;
        }
        if (service.pendingOpeningTime <= 0
                || !packageName.equals(service.pending.getStringExtra("target"))) return;
        NoticeBuffer.Entry fresh = MediaAccess.takeClickedNotice(packageName, service.pendingOpeningTime);
        if (fresh == null) return;
        setNotificationOrigin(service.pending, fresh);
        Interruption.refreshOrigin(service.pending);
    }

    /**
     * Copies origin extras into a screen's request only when it is the same visit as the pending
     * one.
     */
    static void copyCurrentOrigin(Intent request) {
        Gate service = connected;
        if (service != null && Interruption.sameVisit(request, service.pending))
            Interruption.copyOriginExtras(service.pending, request);
    }

    /**
     * Callers ensure `pending` is set.
     */
    private void presentPending() {
        if (isEnabled(this)) startActivity(pending);
    }

    /** 停顿页未能显示时，稍后再确认一次目标是否仍在前台。 */
    static void recheckUnseenVisit(Intent request) {
        Gate service = connected;
        if (service != null && Interruption.sameVisit(request, service.pending)) {
            service.cancelRetry();
            service.handler.postDelayed(service.recoverUnseen,
                    service.getResources().getInteger(
                            android.R.integer.config_longAnimTime));
        }
    }

    /** 请求发出不久且目标仍在前台时重新呈现停顿页。 */
    private final Runnable recoverUnseen = () -> {
        // Age is in milliseconds. Example: a request stamped 2,000 ms ago passes the five-second
        // bound, and it is shown again only if usage data puts the active app in front since just
        // before the request.
        if (pending != null && screenAvailable() && !Interruption.isResumedFor(pending)) {
            long age = (SystemClock.elapsedRealtimeNanos() - pending.getLongExtra("visit", 0)) / 1_000_000;
            if (age >= 0 && age < RECENT_WINDOW_MS
                    && active.equals(DailyUsage.foregroundSince(this, System.currentTimeMillis() - age - 1)))
                presentPending();
        }
    };

    /**
     * Removes both retry paths and clears the flag so a later return can queue again.
     */
    private void cancelRetry() { handler.removeCallbacks(retryPrompt); handler.removeCallbacks(recoverUnseen); retryQueued = false; }

    private void dismissPending() {
        cancelRetry();
        if (pending != null) Interruption.dismiss(pending);
        pending = null;
    }

    /**
     * Takes over a request created elsewhere. A zero opening time keeps late notice clicks from
     * matching it.
     */
    private void adopt(Intent intent) {
        awaitingFirstWindow = false;
        pendingOpeningTime = 0;
        pending = intent; active = intent.getStringExtra("target");
    }

    /**
     * A request stays valid for an enabled service when its target is still in the set and it has
     * no timed grant, unless it is a focus request while focus mode is running.
     */
    static boolean canRestore(Context context, Intent intent) {
        String packageName = intent.getStringExtra("target");
        SharedPreferences preferences = context.getSharedPreferences("pause", 0);
        return packageName != null && isEnabled(context)
                && (!preferences.contains(TIMER + packageName)
                        || intent.getBooleanExtra("focus", false)
                                && FocusMode.remaining(context) > 0)
                && preferences.getStringSet("targets", java.util.Collections.emptySet())
                        .contains(packageName);
    }

    /**
     * Without a running service, any restorable request is accepted. Otherwise one made elsewhere
     * is adopted while the service still awaits its first window, and it must match `pending`.
     */
    static boolean accepts(Interruption screen, Intent intent) {
        if (!canRestore(screen, intent)) return false;
        Gate service = connected;
        if (service == null) return true;
        if (service.pending == null && service.awaitingFirstWindow) service.adopt(intent);
        return Interruption.sameVisit(intent, service.pending);
    }

    /**
     * Once the screen takes over the decision, clearing `pending` stops the service from
     * re-presenting it.
     */
    static boolean decide(Interruption screen) {
        Intent intent = screen.getIntent();
        if (!accepts(screen, intent)) return false;
        Gate service = connected;
        if (service != null) { service.cancelRetry(); service.pending = null; }
        return true;
    }

    /**
     * The expired screen is finished first. A valid one is replaced by an OPENED request that the
     * service adopts, so the next window event treats it as current.
     */
    static void reopenExpired(Interruption screen) {
        Intent old = screen.getIntent();
        boolean valid = accepts(screen, old);
        screen.finish();
        if (!valid) return;
        Intent next = visitRequest(screen, old.getStringExtra("target"),
                Trigger.OPENED, 0, FocusMode.remaining(screen) > 0);
        if (connected != null) { connected.cancelRetry(); connected.adopt(next); }
        screen.startActivity(next);
    }

    @Override public void onInterrupt() {
        if (splitFocus != null) splitFocus.suspend();
        clearReason();
    }

    @Override public boolean onUnbind(Intent intent) {
        closeSplitFocus();
        return super.onUnbind(intent);
    }

    private void closeSplitFocus() { if (splitFocus != null) { splitFocus.close(); splitFocus = null; } }

    /**
     * A restorable request is left on screen so the next connection can adopt it; any other
     * request is dismissed.
     */
    @Override public void onDestroy() {
        closeSplitFocus();
        handler.removeCallbacks(focusEnd);
        handler.removeCallbacks(detourEnd);
        cancelRetry();
        if (pending != null && !canRestore(this, pending)) Interruption.dismiss(pending);
        pending = null;
        if (connected == this) connected = null;
        clearReason();
        handler.removeCallbacks(tick);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(screenState);
        super.onDestroy();
    }
}
