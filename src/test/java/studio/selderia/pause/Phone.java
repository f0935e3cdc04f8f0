/*
 * A test fixture standing in for the phone: it installs apps through the shadow package manager,
 * turns Gate on through the secure accessibility setting, connects it by hand, and feeds it
 * accessibility events stamped with the shadow clock. Static helpers read and tap views by text,
 * add usage-stats events, and set time conditions; instance methods work against the Gate this
 * Phone connected. The constructor turns Gate on, installs every app and sets the default SMS app
 * before connecting, then writes the target list last. grant() walks the pause screen from reason
 * to length to confirm, so a test can reach an allowed session in one call.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The phone the tests run on: installed apps, Gate turned on and connected, the events Gate and
 * usage stats see, and the screens read and tapped. An instance is a phone with a launcher, an SMS
 * app, a notes app and entertainment apps, and Gate on.
 */
final class Phone {
    /**
     * Package names shared by tests; HOME is installed as the home activity and the others as
     * launcher entries.
     */
    static final String HOME = "com.example.launcher", SMS = "com.example.sms",
            NOTES = "com.example.notes", VIDEO = "com.example.video",
            MUSIC = "com.example.music", GAME = "com.example.game";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("pause", 0);
    /**
     * Connected by the constructor; tests destroy it when finished.
     */
    final ServiceController<Gate> gate;

    /**
     * With no targets the stored set is empty rather than missing.
     */
    Phone(String... targets) {
        enableGate();
        install(HOME, null, Intent.CATEGORY_HOME, ApplicationInfo.CATEGORY_UNDEFINED);
        install(SMS, null, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_UNDEFINED);
        install(NOTES, null, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_PRODUCTIVITY);
        install(VIDEO, null, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_VIDEO);
        install(MUSIC, null, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_AUDIO);
        install(GAME, null, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_GAME);
        // Registered as the default SMS app on the shadow telephony side.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
        gate = connect();
        prefs.edit().putStringSet("targets", new HashSet<>(Arrays.asList(targets))).commit();
        // Flushes work Gate posted on connecting and on the preference change.
        ShadowLooper.idleMainLooper();
    }

    /** Installs pkg with a main activity in category (launcher or home). */
    static void install(String pkg, String label, String category, int appCategory) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A null label leaves nonLocalizedLabel unset.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = appCategory;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // CATEGORY_DEFAULT lets lookups that accept only default activities, such as resolving the
        // home intent, find this activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    static void install(String pkg, String label, String category) {
        install(pkg, label, category, ApplicationInfo.CATEGORY_UNDEFINED);
    }

    /** Lists pkg among the launcher's entries only, without installing it. */
    static void listInLauncher(String pkg, String label, int appCategory) {
        // Nothing is installed: only a resolve entry for the MAIN plus LAUNCHER intent is added,
        // so lookups of pkg itself find nothing.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.category = appCategory;
        ResolveInfo item = new ResolveInfo();
        item.activityInfo = new ActivityInfo();
        item.activityInfo.packageName = pkg;
        // The activity is named .Start, unlike the .Main that install uses.
        item.activityInfo.name = pkg + ".Start";
        item.activityInfo.applicationInfo = info;
        item.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), item);
    }

    /** Installs 视频, turns Gate on and picks 视频 as the one app to pause. */
    static void makeTarget() {
        install(VIDEO, "视频", Intent.CATEGORY_LAUNCHER);
        enableGate();
        RuntimeEnvironment.getApplication().getSharedPreferences("pause", 0).edit()
                .putStringSet("targets", Collections.singleton(VIDEO)).commit();
    }

    /** Turns Gate on in the accessibility settings. */
    static void enableGate() {
        Application app = RuntimeEnvironment.getApplication();
        // The setting holds only Gate's component, replacing whatever list was there before.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, Gate.class).flattenToString());
        // Lets observers of the secure setting run before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Connects a Gate; the test destroys it when done, as Gate keeps its connected one in a static. */
    static ServiceController<Gate> connect() {
        // A screen an earlier test left open would be adopted as this connection's prompt.
        Intent leftOver = Interruption.currentRequest();
        if (leftOver != null) Interruption.dismiss(leftOver);
        ServiceController<Gate> gate = Robolectric.buildService(Gate.class).create();
        // create() only runs onCreate, so the connection callback is invoked directly.
        gate.get().onServiceConnected();
        return gate;
    }

    /** The window of pkg comes to the front, carrying text if not null. */
    static void window(Gate gate, String pkg, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // Gate's own package is reported with the Interruption class, as its pause screen is;
        // other apps use their .Main activity.
        event.setClassName(pkg.equals(gate.getPackageName()) ? Interruption.class.getName() : pkg + ".Main");
        if (text != null) event.getText().add(text);
        send(gate, event, pkg);
    }

    /** A tap somewhere in pkg's window. */
    static void tap(Gate gate, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        event.setClassName("android.widget.TextView");
        send(gate, event, pkg);
    }

    private static void send(Gate gate, AccessibilityEvent event, String pkg) {
        event.setPackageName(pkg);
        // Events carry uptime from the shadow clock, so advancing that clock in a test moves event
        // times with it.
        event.setEventTime(SystemClock.uptimeMillis());
        gate.onAccessibilityEvent(event);
    }

    /** Opens VIDEO as Gate sees it and shows the pause screen Gate starts. */
    static Interruption pauseTarget(Gate gate) {
        window(gate, VIDEO, null);
        return pauseScreen();
    }

    /** Shows the pause screen Gate started just now. */
    static Interruption pauseScreen() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test when Gate started nothing or started a different activity.
        assertNotNull(started);
        assertEquals(Interruption.class.getName(), started.getComponent().getClassName());
        return show(started);
    }

    static Interruption show(Intent request) {
        // Built from the intent Gate sent, so the screen reads the same extras Gate put in the
        // request.
        Interruption screen = Robolectric.buildActivity(Interruption.class, request).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The window of pkg comes to the front. */
    void open(String pkg) {
        window(gate.get(), pkg, null);
        ShadowLooper.idleMainLooper();
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** The next pause screen Gate asked for, skipping other activities; null if none. */
    Intent nextPause() {
        Intent next;
        // Each call to getNextStartedActivity consumes an intent, so skipped activities are gone
        // for later checks.
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (Interruption.class.getName().equals(next.getComponent() == null ? null
                    : next.getComponent().getClassName())) return next;
        return null;
    }

    /** Breath page → reason → length page → grant, from the launcher. */
    void grant(int minutesIndex, String reason) {
        // Opening from the launcher makes VIDEO a fresh opening, so Gate asks for a pause screen.
        open(HOME);
        open(VIDEO);
        Interruption screen = show(nextPause());
        click(screen, "输入打开原因");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SessionLength length = find(screen.getWindow().getDecorView(), SessionLength.class);
        // The slider index: 0 is 1 minute, 9 is open-ended, which needs a 10 s wait. Robolectric
        // keeps the window's visibility GONE, so the wait's label never ticks; the button
        // still checks the clock when tapped.
        length.slider.setProgress(minutesIndex);
        // Index 9 requires the 10 s wait before confirm is accepted.
        if (minutesIndex == 9) ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        length.confirm.performClick();
        ShadowLooper.idleMainLooper();
        // VIDEO comes to the front again after the grant, as it would on the device.
        open(VIDEO);
    }

    /** Texts of Gate's banner overlay, empty while none shows. */
    List<String> banner() {
        View banner = bannerView();
        // A new empty list when no overlay is shown, so callers can compare it without a null
        // check.
        return banner == null ? new ArrayList<>() : texts(banner);
    }

    private View bannerView() {
        // The first view Gate added with the accessibility overlay type is taken as the banner.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                gate.get().getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) return view;
        return null;
    }

    void tapBanner(String label) {
        click(bannerView(), label);
    }

    /** A usage-stats event of pkg's main activity. */
    static void event(String pkg, long at, int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                        .setTimeStamp(at).setEventType(type).build());
    }

    /** pkg in front from from to to, as usage stats records it. */
    static void use(String pkg, long from, long to) {
        event(pkg, from, UsageEvents.Event.ACTIVITY_RESUMED);
        event(pkg, to, UsageEvents.Event.ACTIVITY_PAUSED);
    }

    static void use(String pkg, LocalDate day, LocalTime from, LocalTime to) {
        use(pkg, at(day, from), at(day, to));
    }

    static long at(LocalDate day, LocalTime time) {
        // Uses the default zone, which aboutNoon sets, so day and time map to the same instant the
        // app computes.
        return day.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Lets HistoryArchive's worker finish and the page lay out what it read. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each round waits on an empty task on the worker, runs what the main looper has due,
            // then moves the clock 50 ms for delayed posts; three rounds let work that passes
            // between the worker and the main thread finish.
            HistoryArchive.worker.submit(() -> {}).get();
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Runs each test in a zone where it is now about noon, which keeps yesterday behind, today's
     * evening ahead and both steady during the run.
     */
    static TestRule aboutNoon() {
        return new ExternalResource() {
            // Captured when the rule is created, before any test changes it.
            private final TimeZone original = TimeZone.getDefault();

            @Override protected void before() {
                int hour = Instant.now().atZone(ZoneOffset.UTC).getHour();
                // Offset 12 − h puts local time at noon: at 03:xx UTC the zone is +9 and local
                // time is 12:xx; at 20:xx UTC it is −8.
                TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - hour)));
            }

            @Override protected void after() { TimeZone.setDefault(original); }
        };
    }

    /** Texts of the visible, non-empty TextViews under view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** The first visible TextView whose text starts with text, or that is described as text. */
    static TextView find(View view, String text) {
        // Matches by text prefix, or by exact content description for views whose text differs
        // from their label.
        return (TextView) first(view, v -> v instanceof TextView && (((TextView) v).getText().toString()
                .startsWith(text) || text.equals(String.valueOf(v.getContentDescription()))));
    }

    static TextView find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    /** The first visible view of the type under view. */
    static <T extends View> T find(View view, Class<T> type) {
        // type.cast(null) returns null, so a failed search gives null instead of throwing.
        return type.cast(first(view, type::isInstance));
    }

    private static View first(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the button with the text, or the row or card that holds it. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " in " + texts(root), view);
        while (!view.hasOnClickListeners() && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idles after the click so dialogs and redraws it posted are in place for the next lookup.
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity screen, String text) {
        click(screen.getWindow().getDecorView(), text);
    }

    /** Waits for a text filled in by a worker thread. */
    static boolean waitForText(Activity screen, String text) {
        // Up to 100 rounds 20 ms apart, about two seconds of real time, since the worker thread
        // runs outside the shadow clock.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (texts(screen).contains(text)) return true;
            // Interruption ends the wait and reports the text as not found.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
