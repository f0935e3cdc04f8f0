package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private static final String VIDEO = "com.example.video", CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ZoneId zone = ZoneId.systemDefault();
    private final LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);

    @Before
    public void device() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String pkg : new String[]{VIDEO, CHAT})
            Phone.listInLauncher(pkg, null, ApplicationInfo.CATEGORY_UNDEFINED);
    }

    @Test
    public void pastDayStaysFrozenWhileTodayFollowsEventsAndACorruptDayIsRebuilt() {
        long nine = at(yesterday, 9), dayStart = at(today, 0), now = System.currentTimeMillis();
        Phone.use(VIDEO, nine, nine + 1_800_000);
        assertEquals(List.of(VIDEO + " 1800000"), shown(yesterday));

        // The system's history changes afterwards: yesterday keeps what was frozen.
        ShadowUsageStatsManager.reset();
        Phone.use(CHAT, nine + 3_600_000, nine + 4_800_000);
        long from = dayStart + (now - dayStart) / 3, until = dayStart + (now - dayStart) * 2 / 3;
        Phone.use(CHAT, from, until);
        assertEquals(List.of(VIDEO + " 1800000"), shown(yesterday));
        assertEquals(List.of(CHAT + " " + (until - from)), shown(today));

        app.getSharedPreferences("usageArchive", Context.MODE_PRIVATE).edit().putString(yesterday.toString(), "[[\"x\"").commit();
        assertEquals(List.of(CHAT + " 1200000"), shown(yesterday));
        ShadowUsageStatsManager.reset();
        assertEquals(List.of(CHAT + " 1200000"), shown(yesterday));
    }

    @Test
    public void splitScreenTimeGoesToTheFocusedPane() throws Exception {
        long now = System.currentTimeMillis(), dayStart = at(today, 0), began = Math.max(dayStart, now - 60_000);
        // Both panes resumed; usage stats takes the chat pane, resumed last, for the foreground.
        Phone.event(VIDEO, began, UsageEvents.Event.ACTIVITY_RESUMED);
        Phone.event(CHAT, began + (now - began) / 2, UsageEvents.Event.ACTIVITY_RESUMED);
        SplitFocus split = new SplitFocus(app);
        split.window(CHAT, CHAT + ".Main");
        // Switches land on distinct milliseconds, as on a device: a zero-length span reads no events.
        Thread.sleep(5);
        split.window(VIDEO, VIDEO + ".Main");
        // Robolectric's elapsed-realtime clock stands still; move it with the wall clock so that
        // SplitFocus doesn't take a slow sleep for the clock being set.
        // A repeated call for the same window halfway through keeps the span's start.
        for (int half = 0; half < 2; half++) {
            long slept = System.currentTimeMillis();
            Thread.sleep(600);
            ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - slept));
            split.window(half == 0 ? VIDEO : CHAT, (half == 0 ? VIDEO : CHAT) + ".Main");
        }
        HistoryArchive.worker.submit(() -> { }).get();
        split.close();
        HistoryArchive.worker.submit(() -> { }).get();

        List<DayHistory.Entry> rows = new HistoryArchive(app).read(today);
        long video = 0, total = 0;
        for (DayHistory.Entry e : rows) {
            total += e.duration;
            if (e.pkg.equals(VIDEO) && e.start > began) video += e.duration;
        }
        // The focused video pane gets the 1.2 s it was in front; nothing is lost or counted twice.
        assertTrue(String.valueOf(video), video >= 1_000 && video < 5_000);
        assertEquals(rows.get(rows.size() - 1).end - began, total);
    }

    private List<String> shown(LocalDate day) {
        List<String> rows = new ArrayList<>();
        for (DayHistory.Entry e : new HistoryArchive(app).read(day)) rows.add(e.pkg + " " + e.duration);
        return rows;
    }

    private long at(LocalDate day, int hour) {
        return day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli();
    }
}
