/*
 * Insights tests at three levels. The first test goes end to end: Gate pauses the target, "回到桌面"
 * records a put-down, and the `Timeline` pauses tab and the per-app detail both show it. The
 * second feeds `InsightsSummary.read` a hand-built map of event rows and outcome rows. The third
 * feeds `InsightsUsage` a usage-event stream and checks which home outcome each pause gets.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;
import static studio.selderia.pause.Phone.settle;
import static studio.selderia.pause.Phone.texts;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InsightsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Gate> gate;

    /**
     * Only the first test connects a Gate, so the service is destroyed only when one exists.
     */
    @After public void disconnect() { if (gate != null) gate.destroy(); }

    @Test
    public void recordedPutDownShowsInPausesTabAndAppInsights() throws Exception {
        Phone.install("com.video", null, Intent.CATEGORY_LAUNCHER);
        Phone.install("com.launcher", null, Intent.CATEGORY_HOME);
        app.getSharedPreferences("pause", 0).edit()
                .putStringSet("targets", Collections.singleton("com.video")).apply();
        Phone.enableGate();
        gate = Phone.connect();
        // The target's window brings up the pause screen. Going back home records the put-down,
        // and the launcher's window follows as it would on a device.
        Phone.window(gate.get(), "com.video", null);
        click(Phone.pauseScreen(), "回到桌面");
        Phone.window(gate.get(), "com.launcher", null);

        Timeline timeline = Robolectric.buildActivity(Timeline.class).setup().get();
        click(timeline, "停顿");
        settle();
        View page = timeline.getWindow().getDecorView();
        List<String> shown = texts(page);
        String name = UsageRanking.appName(app, "com.video");
        // One put-down and no continue. The outcome is still being observed, because its
        // ten-minute watch has not passed yet.
        assertTrue(shown.toString(), shown.contains("累计停顿") && shown.contains(name)
                && shown.contains("1 次放下  ·  0 次继续") && shown.contains("回桌面后的 10 分钟")
                && shown.contains("1 次观察中"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(name + "打开 1 次\n")));
        ListView list = find(page, ListView.class);
        // Skips the list's header views to click the first app row, which starts `Timeline` for
        // that package.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.video", detail.getStringExtra("pausePackage"));
        Timeline one = Robolectric.buildActivity(Timeline.class, detail).setup().get();
        settle();
        shown = texts(one);
        assertTrue(shown.toString(), shown.contains(name) && shown.contains("1 次放下  ·  0 次继续")
                && shown.contains("1 次观察中"));
    }

    @Test
    public void summaryCountsHomeOutcomesInRangeAndSelection() {
        long now = System.currentTimeMillis(), old = now - 3_600_000;
        LocalDate today = LocalDate.now();
        Map<String, Object> rows = new HashMap<>();
        // Keys are "d/id/pkg" for events and "out/id/pkg" for outcomes. In order: 1 is returned,
        // and 2 is held. 3 happened a minute ago with no outcome, so it is pending. 4 is an hour
        // old with no outcome, so it is unconfirmed. 5 belongs to the unselected "b". 6 is eight
        // days old, outside yesterday..tomorrow.
        rows.put("d/1/a", Insights.Event.at(old, "home", 0).encode());
        rows.put("out/1/a", Insights.RETURNED);
        rows.put("d/2/a", Insights.Event.at(old, "home", 0).encode());
        rows.put("out/2/a", Insights.HELD);
        rows.put("d/3/a", Insights.Event.at(now - 60_000, "home", 0).encode());
        rows.put("d/4/a", Insights.Event.at(old, "home", 0).encode());
        rows.put("d/5/b", Insights.Event.at(old, "home", 0).encode());
        rows.put("d/6/a", Insights.Event.at(now - 8 * 86_400_000L, "home", 0).encode());
        InsightsSummary s = InsightsSummary.read(rows, today.minusDays(1), today.plusDays(1),
                Collections.singleton("a"), now, true);
        assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(s.returned, s.held, s.pending, s.unconfirmed));
        // The next due time is the pending row's time plus ten minutes: `(now - 60_000) +
        // 600_000`.
        assertEquals(now - 60_000 + 600_000, s.nextDue);
        // `apps` holds "b" too, so it lists the packages seen and not only the selected ones.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), s.apps);
    }

    @Test
    public void homeOutcomeNeedsHomeWithinTenSecondsThenWatchesTenMinutes() {
        long t = 1_000_000_000L, min = 60_000;
        // "v" is the target, "h" is home, and "me" is this app; times start at t, in UTC.
        InsightsUsage u = new InsightsUsage(Collections.singleton("v"), Collections.singleton("h"), "me", t, ZoneId.of("UTC"));
        int resumed = UsageEvents.Event.ACTIVITY_RESUMED;
        u.accept(resumed, "h", "H", t + 5_000);
        u.accept(resumed, "v", "V", t + 5 * min);
        u.accept(resumed, "h", "H", t + 60 * min + 20_000);
        u.accept(resumed, "h", "H", t + 90 * min + 3_000);
        u.accept(resumed, "h", "H", t + 120 * min + 1_000);
        u.accept(UsageEvents.Event.DEVICE_SHUTDOWN, null, null, t + 125 * min);
        // Traced: the pause at t is followed by home at +5 s (within 10 s), and "v" resumes at 5
        // min, within the watch, so it is RETURNED. At 60 min, home comes only after 20 s, so the
        // outcome is UNKNOWN. At 90 min, home comes at +3 s and "v" does not return by 100 min, so
        // it is HELD. At 120 min, the watch is cut off by the shutdown at 125 min, so the outcome
        // is UNKNOWN for either end.
        assertEquals(Insights.RETURNED, u.homeOutcome("v", t, t + 11 * min));
        assertEquals(Insights.UNKNOWN, u.homeOutcome("v", t + 60 * min, t + 71 * min));
        assertEquals(Insights.HELD, u.homeOutcome("v", t + 90 * min, t + 100 * min));
        assertEquals(Insights.UNKNOWN, u.homeOutcome("v", t + 120 * min, t + 125 * min));
        assertEquals(Insights.UNKNOWN, u.homeOutcome("v", t + 120 * min, t + 131 * min));
    }
}
