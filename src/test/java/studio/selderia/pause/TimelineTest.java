/*
 * Tests the usage timeline pages and the classes that feed them. dayRankingTimelineAndChart
 * records yesterday's usage and opens Timeline. It steps back one period and checks the day
 * totals, the folded short entry, the hourly chart's peak and touch selection, the per-app ranking
 * and the week chart's day labels. The other tests call UsageRanking, DayHistory and UsageHours
 * directly: ranking order and rounding, time formats, stored names for removed apps, and how an
 * entry's duration is split across local hours.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;
import static studio.selderia.pause.Phone.settle;
import static studio.selderia.pause.Phone.texts;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import studio.selderia.pause.DayHistory.Entry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class TimelineTest {
    /**
     * Keeps the test clock near noon, so "yesterday" and the periods computed from it stay one
     * whole day apart.
     */
    @Rule public final TestRule noon = Phone.aboutNoon();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void dayRankingTimelineAndChart() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        Phone.install("com.example.reader", "阅读", Intent.CATEGORY_LAUNCHER);
        Phone.install("com.example.chat", "聊天", Intent.CATEGORY_LAUNCHER);
        Phone.use("com.example.reader", yesterday, LocalTime.of(9, 40), LocalTime.of(10, 20));
        // A 40-minute use of the reader and a 30-second use of chat, both yesterday.
        Phone.use("com.example.chat", yesterday, LocalTime.of(10, 25), LocalTime.of(10, 25, 30));

        Timeline page = Robolectric.buildActivity(Timeline.class).setup().get();
        settle();
        // The page opens on today; "上一周期" moves it back one day, to the recorded usage.
        click(page, "上一周期");
        settle();
        // 时间线: the total counts only the full-minute entry, the short one is folded.
        assertTrue(texts(page).containsAll(List.of("40 分钟", "2 段使用 · 0 段已写原因",
                "阅读", "09:40 – 10:20", "▸  1 段短记录  ·  10:25")));
        // The reader spans 09:40–10:20, giving 20 minutes in each of the two hours. The peak
        // reported is the earlier hour.
        assertEquals("峰值  09:00 – 10:00 · 20 分钟", text(page, "峰值  "));
        UsageBars chart = find(page.getWindow().getDecorView(), UsageBars.class);
        // Dragging from the middle of the tenth bar to the middle of the eleventh selects
        // 10:00–11:00.
        drag(chart, 9.5f / 24, 10.5f / 24);
        assertTrue(texts(page).contains("10:00 – 11:00 · 20 分钟"));

        click(page, "按应用");
        settle();
        List<String> ranking = texts(find(page.getWindow().getDecorView(), ListView.class));
        int reader = ranking.indexOf("阅读"), chat = ranking.indexOf("聊天");
        assertTrue(reader >= 0 && chat > reader);
        // The reader holds all 40 counted minutes, so its share is 100%.
        assertEquals(List.of("阅读", "40 分钟", "1 段使用  ·  100%"), ranking.subList(reader, reader + 3));
        // The 30-second chat use is under a minute, so it adds no time and has a 0% share.
        assertEquals(List.of("聊天", "每段小于 1 分钟", "1 段使用  ·  0%"), ranking.subList(chat, chat + 3));

        click(page, "周");
        settle();
        chart = find(page.getWindow().getDecorView(), UsageBars.class);
        Set<String> days = new LinkedHashSet<>();
        for (int i = 0; i < 7; i++) {
            // Touching the middle of each of the seven bars in turn selects that day.
            drag(chart, (i + 0.5f) / 7, (i + 0.5f) / 7);
            // The day label is the state description with the "峰值  " prefix removed, cut before
            // the first " · ".
            days.add(chart.getStateDescription().toString().replace("峰值  ", "").split(" · ")[0]);
        }
        // The week shown runs from the Monday on or before yesterday.
        LocalDate monday = yesterday.minusDays(yesterday.getDayOfWeek().getValue() - 1);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) expected.add(monday.plusDays(i).getMonthValue() + "月" + monday.plusDays(i).getDayOfMonth() + "日");
        assertEquals(expected, new ArrayList<>(days));
    }

    @Test public void rankingRules() {
        UsageRanking ranking = new UsageRanking();
        ranking.add(entry("b.two", 0, 90_000));
        ranking.add(entry("a.one", 0, 90_000));
        ranking.add(entry("c.same", 0, 90_000));
        ranking.add(entry("d.short", 0, 59_999));
        Entry marked = entry("d.short", 100_000, 160_000);
        marked.reason = true;
        ranking.add(marked);
        // Only full minutes count; equal durations go by name, then by package.
        assertEquals(0, UsageRanking.included(entry("x", 0, 59_999)));
        // A use under a full minute counts as zero. So the total is three 90_000 uses plus the
        // marked 60_000 one, 330_000, and the 59_999 use adds nothing.
        assertEquals(330_000, ranking.total);
        List<String> order = new ArrayList<>();
        // The name function labels a.one "B" and everything else "A".
        for (UsageRanking.App a : ranking.sorted(pkg -> pkg.equals("a.one") ? "B" : "A"))
            order.add(a.pkg + " " + a.duration + " " + a.count + " " + a.reasons);
        // b.two and c.same share name "A" and go by package, a.one ("B") follows, and d.short,
        // with the least time, comes last. It shows two uses, one with a reason.
        assertEquals(List.of("b.two 90000 1 0", "c.same 90000 1 0", "a.one 90000 1 0", "d.short 60000 2 1"), order);
        // Under a minute shows whole seconds, rounded down (59_999 gives "59 秒"). From one hour
        // up, it shows hours and minutes, including "0 分钟".
        assertEquals(List.of("59 秒", "1 分钟", "59 分钟", "1 小时 0 分钟", "2 小时 5 分钟"),
                List.of(UsageRanking.elapsed(59_999), UsageRanking.elapsed(60_000), UsageRanking.elapsed(3_599_999),
                        UsageRanking.elapsed(3_600_000), UsageRanking.elapsed(125 * 60_000)));
        // A removed app keeps the name the picker stored for it.
        app.getSharedPreferences("pause", 0).edit().putString("targetName.gone.app", "旧应用").commit();
        assertEquals("旧应用", UsageRanking.appName(app, "gone.app"));
        // Without a stored label the package itself is returned.
        assertEquals("never.named", UsageRanking.appName(app, "never.named"));
    }

    @Test public void joinedEntrySpreadsItsDurationOverTheHours() {
        LocalDate day = LocalDate.of(2024, 3, 4);
        ZoneId zone = ZoneId.of("Asia/Shanghai");
        long nine59 = day.atTime(9, 59).atZone(zone).toInstant().toEpochMilli();
        DayHistory history = new DayHistory(nine59 - 3_600_000, nine59 + 3_600_000, new HashSet<>(List.of("a")), day, zone);
        // Two visits 0.8 s apart are joined; the gap is left out of the duration.
        history.resumed("a", "A", nine59);
        history.paused("a", "A", nine59 + 60_000);
        history.resumed("a", "B", nine59 + 60_800);
        history.paused("a", "B", nine59 + 120_000);
        List<Entry> entries = history.finish();
        assertEquals(1, entries.size());
        // Two uses of 60_000 and 59_200 ms, with the 800 ms gap left out, add up to 119_200.
        assertEquals(119_200, entries.get(0).duration);
        long[] hours = new long[24];
        UsageHours.add(hours, entries.get(0));
        // The joined entry spans 09:59–10:01, so its 119_200 ms are shared in proportion to that
        // span, half to each hour: 59_600 each.
        assertEquals(59_600, hours[9]);
        assertEquals(59_600, hours[10]);
        // Half-hour zones split at their own local hours; parts on another day are left out.
        ZoneId india = ZoneId.of("Asia/Kolkata");
        long late = day.atTime(23, 30).atZone(india).toInstant().toEpochMilli();
        hours = new long[24];
        UsageHours.add(hours, new Entry("a", late, late + 3_600_000, late, day, india));
        // From 23:30 local, the hour-long entry puts 30 minutes in hour 23. The half after
        // midnight belongs to the next day and is dropped, so the total is 1_800_000 as well.
        assertEquals(1_800_000, hours[23]);
        assertEquals(1_800_000, Arrays.stream(hours).sum());
    }

    private static Entry entry(String pkg, long start, long end) {
        // All helper entries fall on the same day in UTC, with start passed in both time
        // positions.
        return new Entry(pkg, start, end, start, LocalDate.of(2024, 3, 4), ZoneOffset.UTC);
    }

    private static void drag(View chart, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // The gesture stays on the chart's vertical middle and moves only across. from and to are
        // fractions of its width.
        float y = chart.getHeight() / 2f;
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.getWidth() * from, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, chart.getWidth() * to, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, chart.getWidth() * to, y, 0));
    }

    private static String text(Timeline page, String part) {
        // Returns the first shown text containing part, or fails, listing everything on screen.
        for (String t : texts(page)) if (t.contains(part)) return t;
        throw new AssertionError("no " + part + " in " + texts(page));
    }
}
