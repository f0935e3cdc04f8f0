/*
 * Interposes a pause screen between the user and a target app, choosing one page per visit: a
 * focus-mode countdown, a Breath page asking for a reason, a SessionLength picker, or an "ended"
 * page for expired sessions. Every exit goes through choose, which grants a session through Gate,
 * or leave, which goes home or back to the source app. A static weak reference to the last bound
 * instance lets static helpers reach the live screen. A visit is identified by its "visit" and
 * "target" extras. onCreate or onNewIntent runs bind and then showVisit; onStart registers the
 * watchers that onStop removes; expired visits are hidden on pause and reopened through Gate once
 * they have been away for 60 s or more.
 */
package studio.selderia.pause;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Interruption extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Points at the instance that last ran bind. It is weak so a destroyed screen is not kept
     * alive, and onDestroy clears it only if it still points at that instance.
     */
    private static WeakReference<Interruption> current = new WeakReference<>(null);

    private String target, reason, appName;
    private OpeningSource openingMethod;
    private Breath breath;
    private SessionLength duration;
    private long shownAt;
    /**
     * elapsedRealtime at which an expired visit was hidden, or -1 when it is not hidden;
     * returningToStaleEnd measures time away from this value.
     */
    private long hiddenSince = -1;
    /**
     * True while the screen stays blank and transparent until the window regains focus;
     * onSaveInstanceState saves it and onBackPressed checks it.
     */
    private boolean waitingForRecoveredFocus;
    /**
     * Set when a fresh bind happens without window focus; if onStop arrives first, Gate is asked
     * to recheck the visit.
     */
    private boolean awaitingWindowFocus;
    private boolean visitShown, ended;
    private boolean enterTransitionComplete;
    private boolean resumed, started;
    /**
     * Incremented by each refreshDailyUsage call, so only the newest background read may update
     * the Breath page.
     */
    private int usageGeneration;
    private TextView focusTime;
    private MediaPauseGuard media;
    private Toast emergencyToast;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateFocus = this::refreshFocus;
    /**
     * Replaced on every bind, so taps from an earlier visit never count toward the next one.
     */
    private EmergencyTaps emergencyTaps = new EmergencyTaps();
    private final BroadcastReceiver calendarChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDailyUsage();
        }
    };
    /**
     * The listener may be called off the main thread, so the refresh is posted to it;
     * refreshDailyUsage touches views and fields.
     */
    private final AppOpsManager.OnOpChangedListener usagePermission =
            (op, pkg) -> runOnUiThread(this::refreshDailyUsage);
    /**
     * Watches the enabled accessibility services setting and closes the screen as soon as Gate no
     * longer reports itself enabled.
     */
    private final ContentObserver serviceSetting = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (!Gate.isEnabled(Interruption.this)) finish();
        }
    };

    /**
     * Two requests are the same visit when their "visit" longs and "target" strings match; either
     * being null gives false. Two intents that both lack "visit" and name the same target also
     * match, because both read 0.
     */
    static boolean sameVisit(Intent first, Intent second) {
        return first != null && second != null
                && first.getLongExtra("visit", 0) == second.getLongExtra("visit", 0)
                && Objects.equals(first.getStringExtra("target"), second.getStringExtra("target"));
    }

    /**
     * Mirrors all seven origin keys, removing any key the source lacks, so an origin from an
     * earlier request cannot linger. Values are copied as strings.
     */
    static void copyOriginExtras(Intent from, Intent to) {
        if (from == to) return;
        for (String key : new String[] {"origin_kind", "origin_package", "return_package",
                "return_activity", "notice_pkg", "notice_title", "notice_text"}) {
            if (from.hasExtra(key)) to.putExtra(key, from.getStringExtra(key));
            else to.removeExtra(key);
        }
    }

    /**
     * Lets a later request for the same visit update the live screen's origin without rebuilding
     * the page. It runs on the UI thread and is ignored for finishing screens, other visits and
     * expired visits. When the visit is already shown, recordOpening runs again with the new
     * origin kind.
     */
    static void refreshOrigin(Intent request) {
        Interruption screen = current.get();
        if (screen == null) return;
        screen.runOnUiThread(() -> {
            Intent visit = screen.getIntent();
            if (screen.isFinishing() || screen.isDestroyed()
                    || !sameVisit(visit, request)
                    || visit.getBooleanExtra("expired", false)) return;
            copyOriginExtras(request, visit);
            screen.openingMethod = screen.describeOpening(visit);
            if (screen.visitShown) screen.recordOpening();
            if (screen.breath != null) {
                screen.breath.showOpening(screen.openingMethod);
                screen.updateReturnButton(screen.breath);
            }
            if (screen.duration != null)
                screen.duration.sourceCard.bind(screen.openingMethod);
        });
    }

    /**
     * Returns the live screen's request, or null when no screen exists or it is finishing.
     */
    static Intent currentRequest() {
        Interruption screen = current.get();
        return screen != null && !screen.isFinishing() ? screen.getIntent() : null;
    }

    static boolean isResumedFor(Intent request) {
        Interruption screen = current.get();
        return screen != null && screen.resumed
                && !screen.isFinishing() && sameVisit(screen.getIntent(), request);
    }

    /**
     * Closes the live screen only if it shows the same visit, so a stale dismiss cannot close a
     * newer visit.
     */
    static void dismiss(Intent request) {
        Interruption screen = current.get();
        if (screen != null && sameVisit(screen.getIntent(), request)) screen.finish();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Only a restored expired visit needs hiddenSince back, with the visit extra divided by
        // 1,000,000 as the fallback, so returningToStaleEnd can judge how long it was away.
        if (state != null && getIntent().getBooleanExtra("expired", false)) {
            hiddenSince = state.getLong("hiddenSince",
                    getIntent().getLongExtra("visit", 0) / 1_000_000);
        }
        if (Gate.accepts(this, getIntent())) bind(getIntent(), state);
        else finish();
    }

    @Override protected void onNewIntent(Intent request) {
        super.onNewIntent(request);
        // A repeat of the same visit keeps the current page and its input. Only a different visit
        // that Gate accepts resets the state and rebuilds the screen.
        if (!sameVisit(getIntent(), request) && Gate.accepts(this, request)) {
            hiddenSince = -1;
            bind(request, null);
        }
    }

    /**
     * Resets every per-visit field before any page is built. State is null for a new request and
     * non-null when restoring, which changes how the focus flags, shownAt and waiting state are
     * set.
     */
    private void bind(Intent request, Bundle state) {
        current = new WeakReference<>(this);
        // Only a fresh bind can wait for first focus; a restored screen has already been seen.
        awaitingWindowFocus = state == null && !hasWindowFocus();
        setIntent(request);
        if (Build.VERSION.SDK_INT >= 33) {
            // Expired visits are kept out of recents screenshots (API 33 and later).
            setRecentsScreenshotEnabled(!request.getBooleanExtra("expired", false));
        }
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        // Keeps the window at alpha 0 when a stale ended page would otherwise flash before it is
        // reopened.
        setWindowVisible(!returningToStaleEnd());
        visitShown = false;
        // Kept across recreation because showBreath measures the "seconds ago" hint from it.
        shownAt = state == null ? System.currentTimeMillis() : state.getLong("shownAt", System.currentTimeMillis());
        handler.removeCallbacks(updateFocus);
        focusTime = null;
        target = request.getStringExtra("target");
        reason = null;
        duration = null;
        breath = null;
        ended = false;
        emergencyTaps = new EmergencyTaps();
        // The old guard is stopped before it is dropped, so playback paused for the previous visit
        // is released.
        if (media != null) media.stop();
        media = null;
        // Waits only when the request asks for it and focus is missing. On restore, it also
        // requires that the saved screen was still waiting, so a visit already shown is not
        // blanked again.
        waitingForRecoveredFocus = request.getBooleanExtra("waitForFocus", false)
                && !hasWindowFocus()
                && (state == null || state.getBoolean("waitingForRecoveredFocus"));
        if (waitingForRecoveredFocus) {
            awaitingWindowFocus = false;
            // Stay blank and transparent until the window regains focus.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            setContentView(new View(this));
            return;
        }
        // A stale expired visit shows nothing here; refreshReturningEndScreen or onStart handles
        // it.
        if (!returningToStaleEnd()) showVisit(state);
    }

    private void showVisit(Bundle state) {
        Intent request = getIntent();
        // Gate.copyCurrentOrigin runs first, then a saved notification origin may override it for
        // this restored visit.
        Gate.copyCurrentOrigin(request);
        // On recreation, a non-expired visit whose intent no longer says "notification" gets back
        // the notification origin saved in onSaveInstanceState, but only if the snapshot belongs
        // to the same visit.
        if (state != null && !request.getBooleanExtra("expired", false)
                && !"notification".equals(request.getStringExtra("origin_kind"))) {
            Bundle saved = state.getBundle("openingNotification");
            if (saved != null) {
                Intent snapshot = new Intent().putExtras(saved);
                if (sameVisit(request, snapshot)) copyOriginExtras(snapshot, request);
            }
        }
        // Counts one attempt per visit. lastCountedVisit prevents a second count when the same
        // visit is shown again. The key joins today's LocalDate text with the target, the same key
        // refreshDailyUsage reads.
        if (request.getBooleanExtra("countOnShow", false)) {
            SharedPreferences store = getSharedPreferences("pause", MODE_PRIVATE);
            long visit = request.getLongExtra("visit", 0);
            if (visit != store.getLong("lastCountedVisit", 0)) {
                String key = LocalDate.now() + ".attempt." + target;
                store.edit()
                     .putLong("lastCountedVisit", visit)
                     .putInt(key, store.getInt(key, 0) + 1)
                     .apply();
            }
        }
        media = new MediaPauseGuard(this, target);
        appName = appLabel(target);
        if (appName.isEmpty()) appName = "所选应用";
        openingMethod = describeOpening(request);
        visitShown = true;
        recordOpening();
        // Page choice in priority order: active focus mode, then a restored duration page, then
        // the ended page for an expired visit (on restore only if it was ended), else the Breath
        // page.
        if (FocusMode.remaining(this) > 0) { showFocus(); return; }
        if (state != null && state.containsKey("durationIndex")) {
            reason = state.getString("reason");
            showDuration(state.getInt("durationIndex"), state.getLong("unlockAt"));
        } else if (getIntent().getBooleanExtra("expired", false)
                && (state == null || state.getBoolean("ended"))) {
            showEnded();
        } else showBreath(state);
    }

    /**
     * Builds the page for an expired session. The elapsed line appears only when "elapsed" is
     * positive, and the return button appears only when Gate allows returning to the source.
     * "Continue" goes back to the Breath flow rather than granting time directly.
     */
    private void showEnded() {
        ended = true;
        breath = null;
        duration = null;
        Ui ui = new Ui(this);
        ScrollView screen = new ScrollView(this);
        screen.setFillViewport(true);
        LinearLayout page = ui.column();
        screen.addView(page);
        page.setBackgroundColor(ui.canvas);
        ui.pad(page, 24, 20);
        TextView context = ui.label(appName, 18, ui.secondaryInk);
        page.addView(context);
        LinearLayout center = ui.column();
        center.setGravity(Gravity.CENTER);
        page.addView(center, new LinearLayout.LayoutParams(-1, -2, 1));
        TextView title = ui.label("本次使用已结束", 22, ui.ink);
        title.setGravity(Gravity.CENTER);
        center.addView(title);
        long elapsed = getIntent().getLongExtra("elapsed", 0);
        if (elapsed > 0) {
            ui.gap(center, 14);
            TextView used = ui.label("本轮计时 " + useTime(elapsed), 26, ui.accent);
            used.setGravity(Gravity.CENTER);
            center.addView(used);
        }
        TextView history = ui.label("", 16, ui.secondaryInk);
        history.setGravity(Gravity.CENTER);
        center.addView(history);
        loadChain(history);
        // Reopens the reason-and-duration flow for the same target; showBreath resets ended to
        // false.
        page.addView(ui.button("继续", false, () -> showBreath(null)));
        if (Gate.canReturnToSource(this, getIntent())) {
            ui.gap(page, 6);
            page.addView(ui.button(returnLabel(), false, () -> leave(false, true)));
        }
        ui.gap(page, 6);
        page.addView(ui.button("今天用够了", false, () -> leave(true, false)));
        ui.gap(page, 6);
        page.addView(ui.button("回到桌面", true, () -> choose(null)));
        setContentView(screen);
    }

    /**
     * Only visits marked countOnShow are logged, with their visit id and current origin kind;
     * refreshOrigin can call this again after the origin changes.
     */
    private void recordOpening() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("countOnShow", false))
            Insights.opening(this, target, intent.getLongExtra("visit", 0),
                    intent.getStringExtra("origin_kind"));
    }

    /**
     * Examples: 500 ms gives "不到 1 秒"; 0 or negative gives "0 秒"; 125 000 ms is 125 s, giving "2
     * 分钟 5 秒"; 120 000 ms gives "2 分钟" with no seconds part.
     */
    static String useTime(long ms) {
        if (ms > 0 && ms < 1000) return "不到 1 秒";
        long seconds = Math.max(0, ms) / 1000;
        return seconds < 60 ? seconds + " 秒"
                : seconds / 60 + " 分钟" + (seconds % 60 > 0 ? " " + seconds % 60 + " 秒" : "");
    }

    /**
     * Falls back to generic text when the return package has no usable label (see appLabel).
     */
    private String returnLabel() {
        String name = appLabel(getIntent().getStringExtra("return_package"));
        return name.isEmpty() ? "返回上一个应用" : "返回「" + name + "」";
    }

    /**
     * A null label tells the Breath view to offer no return action.
     */
    private void updateReturnButton(Breath view) {
        view.setSourceReturn(Gate.canReturnToSource(this, getIntent()) ? returnLabel() : null,
                () -> leave(false, true));
    }

    /**
     * Reads the renewal chain on a background thread and fills the label. The target and visit are
     * captured first, and the text is set only if the screen is still alive and on the same visit,
     * so a rebind cannot show another visit's numbers. Nothing is shown without a chain that has
     * started.
     */
    private void loadChain(TextView label) {
        String pkg = target;
        long visit = getIntent().getLongExtra("visit", 0);
        new Thread(() -> {
            Insights.Chain chain = Insights.chain(this, pkg);
            if (chain == null || chain.startedAt <= 0) return;
            long actual = Insights.actualSince(this, pkg, chain.startedAt);
            // A non-positive initial or planned minute count is shown as unlimited; a negative
            // actual time is left out.
            String schedule = chain.initialMinutes > 0 ? chain.initialMinutes + " 分钟" : "无限制";
            String text = "最初计划 " + schedule;
            if (chain.renewals > 0) {
                text += " · 已续时 " + chain.renewals + " 次，累计计划 "
                        + (chain.plannedMinutes > 0 ? chain.plannedMinutes + " 分钟" : "无限制");
            }
            if (actual >= 0) text += "\n累计实际使用 " + useTime(actual);
            String summary = text;
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()
                        && visit == getIntent().getLongExtra("visit", 0)) {
                    label.setText(summary);
                    label.setVisibility(View.VISIBLE);
                }
            });
        }, "renewal-usage").start();
    }

    /**
     * Builds the Breath page. Submitting a reason opens the duration picker at index 0, and its
     * second callback goes home. The visit is configured with hints, common reasons, a quick
     * one-minute choice and a later-reminder action.
     */
    private void showBreath(Bundle state) {
        ended = false;
        Breath view = new Breath(this, appName, openingMethod,
                text -> { reason = text; showDuration(0, 0); },
                () -> choose(null));
        List<String> hints = new ArrayList<>();
        if (Gate.doneToday(this, target)) hints.add("你今天已经选过「今天用够了」。");
        long previous = Insights.lastPutDown(this, target);
        // Example: put down at 100 000 and shown at 142 500 gives since 42 500, a hint of "42 秒".
        // Gaps above 60 000 ms, negative gaps and expired visits get no hint.
        long since = shownAt - previous;
        if (!getIntent().getBooleanExtra("expired", false)
                && previous > 0 && since >= 0 && since <= 60000)
            hints.add("你 " + since / 1000 + " 秒前刚选择回桌面。");
        int run = getIntent().getIntExtra("entertainmentRun", 0);
        // The hint appears from the third entertainment app onward.
        if (run >= 3) hints.add("这是你 5 分钟内打开的第 " + run + " 个娱乐应用。");
        view.configureVisit(TextUtils.join("\n", hints),
                Insights.commonReasons(this, target),
                () -> { reason = null; choose(1); },
                () -> LaterReminder.request(this, target));
        view.showOpening(openingMethod);
        updateReturnButton(view);
        showInterruptPage(view);
        // State is restored only after the view is attached by showInterruptPage; breath is set
        // last so refreshDailyUsage sees the new view.
        view.restoreState(state);
        breath = view;
        refreshDailyUsage();
    }

    /**
     * Runs only while started and on the Breath page. The attempt count is read on the main thread
     * and DailyUsage on a worker. The result is dropped if the screen stopped, the page changed or
     * a newer call raised the generation.
     */
    private void refreshDailyUsage() {
        if (!started || breath == null || isFinishing()) return;
        Breath view = breath;
        String pkg = target;
        int generation = ++usageGeneration;
        int attempts = getSharedPreferences("pause", MODE_PRIVATE)
                .getInt(LocalDate.now() + ".attempt." + pkg, 0);
        new Thread(() -> {
            String[] stats = DailyUsage.read(this, pkg, attempts);
            runOnUiThread(() -> {
                if (started && view == breath && generation == usageGeneration)
                    view.showStats(stats[0], stats[1]);
            });
        }, "daily-usage").start();
    }

    /**
     * Replaces the Breath page with the duration picker, which reports back through choose. For
     * expired visits its renewal hint gets the chain summary. History is loaded on a worker and
     * shown only if this same picker is still current.
     */
    private void showDuration(int index, long unlockAt) {
        breath = null;
        duration = new SessionLength(this, appName, openingMethod, index, unlockAt, this::choose);
        showInterruptPage(duration);
        if (getIntent().getBooleanExtra("expired", false)) loadChain(duration.renewalHint);
        SessionLength view = duration;
        String pkg = target;
        new Thread(() -> {
            Insights.Typical typical = Insights.typical(this, pkg);
            runOnUiThread(() -> {
                if (duration == view && !isFinishing())
                    view.showHistory(typical.samples, typical.millis);
            });
        }, "last-five-sessions").start();
    }
    /**
     * Shows the focus-mode countdown and clears the other pages' state, so choose and
     * onSaveInstanceState do not act on them.
     */
    private void showFocus() {
        handler.removeCallbacks(updateFocus);
        ended = false;
        breath = null; duration = null; reason = null;
        Ui ui = new Ui(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = ui.column();
        ui.pad(page, 24, 20);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(ui.canvas);
        scroll.addView(page);
        TextView title = ui.label("专注中", 28, ui.ink);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        ui.gap(page, 8);
        focusTime = ui.label("", 17, ui.secondaryInk);
        focusTime.setGravity(Gravity.CENTER);
        page.addView(focusTime);
        ui.gap(page, 20);
        page.addView(ui.button("回到桌面", true, () -> choose(null)));
        setContentView(scroll);
        refreshFocus();
    }

    /**
     * Rounds up to whole minutes: 61 000 ms shows 2 and 60 000 shows 1. The next tick waits
     * (remaining - 1) % 60 000 + 1 ms, which is 1 000 ms for 61 000, the moment the shown count
     * drops. It reschedules only while started; onStart calls it again.
     */
    private void refreshFocus() {
        handler.removeCallbacks(updateFocus);
        if (isFinishing() || !visitShown) return;
        long remaining = FocusMode.remaining(this);
        if (remaining > 0) {
            if (focusTime == null) { showFocus(); return; }
            long minutes = (remaining + 59_999) / 60_000;
            focusTime.setText("还剩 " + minutes + " 分钟\n专注结束后可打开「" + appName + "」");
            if (started) handler.postDelayed(updateFocus, (remaining - 1) % 60_000 + 1);
            return;
        }
        // When focus mode ends while its page is shown, Gate rechecks the visit before the ended
        // or Breath page returns. With no focus page shown, nothing changes.
        if (focusTime != null) {
            focusTime = null;
            if (!Gate.accepts(this, getIntent())) { finish(); return; }
            if (getIntent().getBooleanExtra("expired", false)) showEnded();
            else showBreath(null);
        }
    }

    /**
     * Returns an empty string for no package, an uninstalled package or a label equal to the
     * package name, so callers can pick their own fallback text.
     */
    private String appLabel(String pkg) {
        if (pkg == null || pkg.isEmpty()) return "";
        try {
            PackageManager pm = getPackageManager();
            String label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            return pkg.equals(label) ? "" : label;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            return "";
        }
    }

    /**
     * A notification origin names its app through "notice_pkg"; other origins use
     * "origin_package".
     */
    private OpeningSource describeOpening(Intent request) {
        String kind = request.getStringExtra("origin_kind");
        String sourcePkg = request.getStringExtra(
                "notification".equals(kind) ? "notice_pkg" : "origin_package");
        return OpeningSource.describe(request.getBooleanExtra("expired", false), kind,
                appLabel(sourcePkg),
                request.getStringExtra("notice_title"),
                request.getStringExtra("notice_text"));
    }

    /**
     * Wraps a page with a small emergency button at the right edge, tinted with ink at alpha 24.
     * The tap count comes from EmergencyTaps on elapsedRealtime; when it reaches 0,
     * Gate.forceAllowOnce lets the target through once and the screen closes. Active focus mode
     * overrides this and shows the focus page instead.
     */
    private void showInterruptPage(View content) {
        Ui ui = new Ui(this);
        FrameLayout screen = new FrameLayout(this);
        screen.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout emergency = ui.column();
        emergency.setGravity(Gravity.CENTER);
        emergency.setContentDescription("紧急，连按 5 次强制进入");
        emergency.setClickable(true);
        emergency.setFocusable(true);
        emergency.setBackground(ui.shape(Color.argb(24, Color.red(ui.ink),
                Color.green(ui.ink), Color.blue(ui.ink)), 14));
        ImageView icon = new ImageView(this);
        icon.setImageResource(android.R.drawable.ic_dialog_alert);
        icon.setColorFilter(ui.secondaryInk);
        icon.setAlpha(0.55f);
        emergency.addView(icon, new LinearLayout.LayoutParams(ui.dp(13), ui.dp(13)));
        TextView label = ui.label("紧\n急", 11, ui.secondaryInk);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setAlpha(0.65f);
        emergency.addView(label);
        emergency.setOnClickListener(v -> {
            if (FocusMode.remaining(this) > 0) { showFocus(); return; }
            // The previous toast is cancelled so the countdown messages do not queue.
            if (emergencyToast != null) emergencyToast.cancel();
            int remaining = emergencyTaps.tap(SystemClock.elapsedRealtime());
            if (remaining == 0) { Gate.forceAllowOnce(this, target); finish(); }
            else {
                emergencyToast = Toast.makeText(this, "再点 " + remaining + " 次进入", Toast.LENGTH_SHORT);
                emergencyToast.show();
            }
        });
        FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(ui.dp(32), ui.dp(76), Gravity.END | Gravity.CENTER_VERTICAL);
        button.rightMargin = ui.dp(8);
        screen.addView(emergency, button);
        setContentView(screen);
    }

    /**
     * Saves only what the chosen page needs. Expired visits store hiddenSince, using now if not
     * yet hidden, so a recreated screen counts the time away. Notification origins are saved as a
     * snapshot for showVisit, and a waiting screen saves only its flag.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        Intent request = getIntent();
        if (request.getBooleanExtra("expired", false)) {
            out.putLong("hiddenSince", hiddenSince >= 0
                    ? hiddenSince : SystemClock.elapsedRealtime());
        }
        out.putLong("shownAt", shownAt);
        if ("notification".equals(request.getStringExtra("origin_kind"))) {
            Intent snapshot = new Intent()
                    .putExtra("target", target)
                    .putExtra("visit", request.getLongExtra("visit", 0));
            copyOriginExtras(request, snapshot);
            out.putBundle("openingNotification", snapshot.getExtras());
        }
        if (waitingForRecoveredFocus) {
            out.putBoolean("waitingForRecoveredFocus", true);
            return;
        }
        out.putBoolean("ended", ended);
        // The ended page needs nothing more; showVisit rebuilds it from the "ended" flag.
        if (ended) return;
        if (duration != null) {
            out.putString("reason", reason);
            out.putInt("durationIndex", duration.slider.getProgress());
            out.putLong("unlockAt", duration.unlockAt);
        } else if (breath != null) breath.saveState(out);
    }

    /**
     * A change to "targets" closes the screen once Gate says this visit cannot be restored; a
     * change to the focus end time refreshes the countdown.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("targets".equals(key) && !Gate.canRestore(this, getIntent())) finish();
        if (FocusMode.UNTIL.equals(key)) refreshFocus();
    }

    /**
     * Registers the date, usage-permission, preference and accessibility watchers that onStop
     * removes. It then rechecks the gate. A stale expired visit gets an empty view at full alpha,
     * and refreshReturningEndScreen reopens it.
     */
    @Override protected void onStart() {
        super.onStart();
        started = true;
        IntentFilter dates = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        dates.addAction(Intent.ACTION_TIME_CHANGED);
        dates.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(calendarChanged, dates);
        getSystemService(AppOpsManager.class).startWatchingMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageName(), usagePermission);
        getSharedPreferences("pause", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false, serviceSetting);
        if (!Gate.accepts(this, getIntent())) finish();
        else if (returningToStaleEnd()) {
            setContentView(new View(this));
            setWindowVisible(true);
        } else {
            refreshFocus();
            refreshDailyUsage();
        }
    }

    /**
     * Only gaining focus matters. A stale ended page is handled first. A waiting screen builds its
     * visit now and starts media only if already resumed, because onResume found no guard while
     * blank. Focus also lets finishWindowTransition proceed.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        if (refreshReturningEndScreen()) return;
        if (waitingForRecoveredFocus) {
            waitingForRecoveredFocus = false;
            if (isFinishing() || !Gate.accepts(this, getIntent())) {
                finish();
                return;
            }
            showVisit(null);
            if (resumed && media != null) media.start();
        }
        awaitingWindowFocus = false;
        finishWindowTransition();
    }

    /**
     * Conceals source previews on both page types. If the window never gained focus and this is
     * not a finish or configuration change, Gate rechecks the visit.
     */
    @Override protected void onStop() {
        started = false;
        handler.removeCallbacks(updateFocus);
        if (breath != null) breath.sourceCard.concealPreview();
        if (duration != null) duration.sourceCard.concealPreview();
        unregisterReceiver(calendarChanged);
        getSystemService(AppOpsManager.class).stopWatchingMode(usagePermission);
        if (awaitingWindowFocus && !isFinishing() && !isChangingConfigurations()) {
            awaitingWindowFocus = false;
            // Stopped before ever gaining focus: let the gate check this visit again.
            Gate.recheckUnseenVisit(getIntent());
        }
        getSharedPreferences("pause", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        getContentResolver().unregisterContentObserver(serviceSetting);
        super.onStop();
    }

    @Override public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        enterTransitionComplete = true;
        finishWindowTransition();
    }

    /**
     * Needs both the finished enter animation and window focus; the flag is reset so this runs
     * once per animation. setTranslucent is used only on API 30 and later.
     */
    private void finishWindowTransition() {
        if (enterTransitionComplete && hasWindowFocus()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            enterTransitionComplete = false;
            setTranslucent(false);
        }
    }

    /**
     * A stale ended page takes over before media starts.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (refreshReturningEndScreen()) return;
        if (!isFinishing() && media != null) media.start();
    }

    /**
     * Returns true when a stale expired visit was handled. With focus, it is reopened through
     * Gate; without focus, an empty visible view waits for onWindowFocusChanged to call again.
     * Otherwise content is revealed, and hiddenSince is cleared only once focus returns.
     */
    private boolean refreshReturningEndScreen() {
        if (!resumed || isFinishing() || hiddenSince < 0) return false;
        if (returningToStaleEnd()) {
            if (hasWindowFocus()) {
                hiddenSince = -1;
                Gate.reopenExpired(this);
            } else {
                setContentView(new View(this));
                setWindowVisible(true);
            }
            return true;
        }
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        setWindowVisible(true);
        if (hasWindowFocus()) hiddenSince = -1;
        return false;
    }

    /**
     * Attributes are written only when the alpha actually changes.
     */
    private void setWindowVisible(boolean visible) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        float alpha = visible ? 1f : 0f;
        if (attrs.alpha != alpha) {
            attrs.alpha = alpha;
            getWindow().setAttributes(attrs);
        }
    }

    /**
     * Stale means an expired visit hidden for 60 s or more. Example: hidden at 10 000 and now 75
     * 000 gives 65 000, which is stale. A negative gap counts as stale too.
     */
    private boolean returningToStaleEnd() {
        if (hiddenSince < 0 || !getIntent().getBooleanExtra("expired", false)) return false;
        long away = SystemClock.elapsedRealtime() - hiddenSince;
        return away < 0 || away >= 60_000;
    }

    // An expired visit is hidden while the screen is away.
    @Override protected void onPause() {
        resumed = false;
        // An existing hiddenSince is kept, so repeated pauses do not restart the 60 s window.
        if (!isFinishing() && getIntent().getBooleanExtra("expired", false)) {
            if (hiddenSince < 0) hiddenSince = SystemClock.elapsedRealtime();
            findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
            setWindowVisible(false);
        }
        if (media != null) media.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(updateFocus);
        // A newer instance may already have replaced the reference, so it is cleared only if it
        // still points here.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    /**
     * Null minutes means going home. Focus mode or a refused Gate.decide stop before anything is
     * recorded. Otherwise the decision is logged, the reason is handed to Gate before the session
     * is allowed, a granted pause is recorded, and the screen closes.
     */
    private void choose(Integer minutes) {
        if (isFinishing()) return;
        if (minutes == null) { leave(false, false); return; }
        if (FocusMode.remaining(this) > 0) { showFocus(); return; }
        if (!Gate.decide(this)) { finish(); return; }
        if (media != null) media.stop();
        Intent request = getIntent();
        Insights.decision(this, target, request.getLongExtra("visit", 0), minutes,
                reason, request.getBooleanExtra("expired", false));
        Gate.prepareReason(target, reason);
        Gate.allowSession(this, target, minutes);
        PauseHistory.record(getSharedPreferences("pause", MODE_PRIVATE),
                LocalDate.now(), target, true);
        finish();
    }
    /**
     * Falls back to home when the source cannot be returned to. After Gate.decide, it puts the
     * target down, optionally marks it done for today, logs either a return or a plain decision,
     * records a pause, then navigates. FLAG_ACTIVITY_NEW_TASK is set on the home intent.
     */
    private void leave(boolean doneToday, boolean toSource) {
        if (isFinishing()) return;
        Intent request = getIntent();
        if (toSource && !Gate.canReturnToSource(this, request)) toSource = false;
        if (!Gate.decide(this)) { finish(); return; }
        long visit = request.getLongExtra("visit", 0);
        if (media != null) media.stop();
        Gate.putDown(this, target);
        if (doneToday) Gate.markDoneToday(this, target);
        if (toSource) Insights.returnToSource(this, target, visit);
        else Insights.decision(this, target, visit, null, null, false);
        PauseHistory.record(getSharedPreferences("pause", MODE_PRIVATE),
                LocalDate.now(), target, false);
        if (toSource) Gate.returnToSource(this, request);
        else startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Treats a scheduled later reminder as going home.
     */
    void reminderScheduled() { leave(false, false); }

    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Hands the request code to LaterReminder, which may call reminderScheduled.
        LaterReminder.onPermissionResult(this, requestCode);
    }

    /**
     * Back on the blank waiting screen only closes it, with nothing recorded; otherwise it counts
     * as choosing to go home.
     */
    @Override public void onBackPressed() {
        if (waitingForRecoveredFocus) finish();
        else choose(null);
    }
}
