/*
 * Robolectric tests for TodayWidget, which shows today's put-down count and today's usage time.
 * The first test records a video session inside today, creates the widget and checks both lines.
 * It then sets com.video as a target, runs the Gate service through one pause that ends at the
 * launcher, and checks that the count rises and that tapping the widget opens Main. The second
 * test seeds dated counters and denies usage access, then checks which counter is shown and the
 * usage placeholder.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.settle;

import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Gate> gate;

    @After public void disconnect() { if (gate != null) gate.destroy(); }

    @Test
    public void showsTodayAndFollowsPutDown() throws Exception {
        Phone.install("com.video", null, Intent.CATEGORY_LAUNCHER);
        Phone.install("com.launcher", null, Intent.CATEGORY_HOME);
        // Midnight today in the device zone, in epoch millis.
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long span = System.currentTimeMillis() - dayStart;
        // The session is placed at a quarter and a half of the time elapsed today, so it lies
        // entirely within today and before now. For example, at 12:00 span is 12 h, giving 03:00
        // to 06:00.
        long start = dayStart + span / 4, end = dayStart + span / 2;
        Phone.use("com.video", start, end);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.today_widget);
        // Runs pending work so the widget's update has been applied before its views are read.
        settle();
        View widget = widgets.getViewFor(id);
        assertEquals("今日放下 0 次", text(widget, R.id.widget_left));
        // The expected text uses UsageRanking.elapsed so it matches the widget's duration format
        // exactly.
        assertEquals("今日使用 " + UsageRanking.elapsed(end - start), text(widget, R.id.widget_usage));

        app.getSharedPreferences("pause", 0).edit()
                .putStringSet("targets", Collections.singleton("com.video")).apply();
        Phone.enableGate();
        gate = Phone.connect();
        // A window for the target opens the pause screen; choosing the home button and then the
        // launcher's window completes one put-down.
        Phone.window(gate.get(), "com.video", null);
        Phone.click(Phone.pauseScreen(), "回到桌面");
        Phone.window(gate.get(), "com.launcher", null);
        settle();
        widget = widgets.getViewFor(id);
        assertEquals("今日放下 1 次", text(widget, R.id.widget_left));

        widget.findViewById(R.id.widget_open).performClick();
        // Idles the main looper so the click's result is processed and the started activity can be
        // read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void countsOnlyTodaysPutDownsAndShowsMissingUsageAccess() throws Exception {
        LocalDate today = LocalDate.now();
        // Yesterday's leave count of 5 and today's enter count of 4 must both be ignored; only
        // today's leave count of 2 should appear.
        app.getSharedPreferences("pause", 0).edit().putInt(today.minusDays(1) + ".leave", 5)
                .putInt(today + ".enter", 4).putInt(today + ".leave", 2).apply();
        // MODE_IGNORED denies the usage-stats op, so the usage line shows its awaiting-permission
        // text instead of a duration.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.today_widget);
        settle();
        View widget = widgets.getViewFor(id);
        assertEquals("今日放下 2 次", text(widget, R.id.widget_left));
        assertEquals("使用时长待授权", text(widget, R.id.widget_usage));
    }

    /**
     * Throws if the id is missing from the widget or does not belong to a TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
