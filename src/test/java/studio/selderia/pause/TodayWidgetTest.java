package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String category) {
        PackageManager pm = app.getPackageManager();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    private static void settle() throws Exception {
        HistoryArchive.worker.submit(() -> {}).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTodayAndFollowsPutDown() throws Exception {
        install("com.video", Intent.CATEGORY_LAUNCHER);
        install("com.launcher", Intent.CATEGORY_HOME);
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long span = System.currentTimeMillis() - dayStart;
        long start = dayStart + span / 4, end = dayStart + span / 2;
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        for (int type : new int[]{UsageEvents.Event.ACTIVITY_RESUMED, UsageEvents.Event.ACTIVITY_PAUSED})
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.video")
                    .setClass("com.video.Main").setEventType(type)
                    .setTimeStamp(type == UsageEvents.Event.ACTIVITY_RESUMED ? start : end).build());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.today_widget);
        settle();
        View widget = widgets.getViewFor(id);
        assertEquals("今日放下 0 次", text(widget, R.id.widget_left));
        assertEquals("今日使用 " + UsageRanking.elapsed(end - start), text(widget, R.id.widget_usage));

        app.getSharedPreferences("pause", 0).edit()
                .putStringSet("targets", Collections.singleton("com.video")).apply();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, Gate.class).flattenToString());
        Gate gate = Robolectric.setupService(Gate.class);
        gate.onServiceConnected();
        gate.onAccessibilityEvent(window("com.video", "com.video.Main"));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Interruption.class.getName(), request.getComponent().getClassName());
        Interruption screen = Robolectric.buildActivity(Interruption.class, request).setup().get();
        click(screen.getWindow().getDecorView(), "回到桌面");
        gate.onAccessibilityEvent(window("com.launcher", "com.launcher.Main"));
        settle();
        widget = widgets.getViewFor(id);
        assertEquals("今日放下 1 次", text(widget, R.id.widget_left));

        widget.findViewById(R.id.widget_open).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void countsOnlyTodaysPutDownsAndShowsMissingUsageAccess() throws Exception {
        LocalDate today = LocalDate.now();
        app.getSharedPreferences("pause", 0).edit().putInt(today.minusDays(1) + ".leave", 5)
                .putInt(today + ".enter", 4).putInt(today + ".leave", 2).apply();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.today_widget);
        settle();
        View widget = widgets.getViewFor(id);
        assertEquals("今日放下 2 次", text(widget, R.id.widget_left));
        assertEquals("使用时长待授权", text(widget, R.id.widget_usage));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static AccessibilityEvent window(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
