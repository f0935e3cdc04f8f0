/*
 * Tests the suggestion of an app to add to the pause targets, at three levels. Whole flow: usage
 * recorded through Phone.use makes Main offer "视频" with its opening count, and "加入停顿" stores it.
 * Ranking: Insights.bestCandidate applies the rules. Counting: InsightsUsage turns a stream of
 * usage events into per-app opening counts and opening days. The count only grows when the app is
 * resumed after another app or after the screen was off.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;
import static studio.selderia.pause.Phone.settle;
import static studio.selderia.pause.Phone.texts;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A visit of pkg from at to at + 1 min, followed by the launcher. */
    private void visit(String pkg, long at) {
        Phone.use(pkg, at, at + 60_000);
        // Ending each visit in the launcher makes the next visit of pkg follow another app, so it
        // counts as a new opening.
        Phone.use("com.launcher", at + 60_000, at + 90_000);
    }

    @Test
    public void homeOffersAFrequentAppAndAddsItToTargets() throws Exception {
        Phone.install("com.video", "视频", Intent.CATEGORY_LAUNCHER);
        Phone.install("com.launcher", "桌面", Intent.CATEGORY_HOME);
        long start = Insights.recentStart(System.currentTimeMillis());
        // The visits are one hour apart, starting at the beginning of the recent window, so all
        // three fall inside "近 7 天".
        for (int day = 0; day < 3; day++) visit("com.video", start + day * 3_600_000L);
        app.getSharedPreferences("pause", 0).edit().putBoolean("guideSeen", true).apply();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settle();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.contains("视频") && shown.contains("近 7 天打开 3 次"));

        click(main, "加入停顿");
        settle();
        assertEquals(Collections.singleton("com.video"),
                app.getSharedPreferences("pause", 0).getStringSet("targets", null));
        assertEquals("视频", app.getSharedPreferences("pause", 0).getString("targetName.com.video", null));
        // Once the app is a target the offer and its button disappear.
        assertNull(find(main, "加入停顿"));
    }

    @Test
    public void candidateNeedsThreeOpeningsAndRanksByOpeningsThenDaysThenName() {
        LocalDate d = LocalDate.now();
        Map<String, Integer> opens = new HashMap<>();
        Map<String, Set<LocalDate>> days = new HashMap<>();
        // Each row is name, openings, and distinct days with openings.
        String[][] apps = {{"chosen", "9", "1"}, {"rare", "2", "1"}, {"b", "4", "1"}, {"c", "4", "2"}, {"a", "4", "2"}};
        for (String[] a : apps) {
            opens.put(a[0], Integer.parseInt(a[1]));
            // A count of 1 adds today twice, which the set collapses into one day. A count of 2
            // adds today and yesterday.
            days.put(a[0], new HashSet<>(Arrays.asList(d, d.minusDays(Integer.parseInt(a[2]) - 1))));
        }
        Set<String> selected = Collections.singleton("chosen");
        // "chosen" is already selected and "rare" has fewer than three openings. Of the three apps
        // tied at 4 openings, "a" and "c" have two days, and "a" wins over "c" by name.
        assertEquals("a", Insights.bestCandidate(opens, days, selected));
        opens.put("b", 5);
        // With 5 openings "b" wins despite having only one day: openings rank before days.
        assertEquals("b", Insights.bestCandidate(opens, days, selected));
        opens.keySet().retainAll(Arrays.asList("chosen", "rare"));
        // The remaining apps are all selected or below three openings, so no candidate comes back.
        assertNull(Insights.bestCandidate(opens, days, selected));
    }

    @Test
    public void openingIsANewVisitAfterAnotherAppOrScreenOffOnly() {
        long t = 1_000_000_000L;
        // v is the only app watched and h the only home app, "me" is the app's own package, t is
        // the start time, and days are counted in UTC.
        InsightsUsage u = new InsightsUsage(Collections.singleton("v"), Collections.singleton("h"),
                "me", t, ZoneId.of("UTC"));
        int in = UsageEvents.Event.ACTIVITY_RESUMED, out = UsageEvents.Event.ACTIVITY_PAUSED;
        u.accept(in, "v", "V", t - 5_000);
        u.accept(out, "v", "V", t + 1_000);
        u.accept(in, "v", "V", t + 2_000);
        u.accept(in, "me", Interruption.class.getName(), t + 3_000);
        u.accept(in, "v", "V", t + 4_000);
        // None of the resumes of v so far adds an opening. The first came before t, the next after
        // v's own pause, and the last after the app's own pause screen resumed.
        assertEquals(null, u.opens.get("v"));
        u.accept(in, "h", "H", t + 5_000);
        // Resuming v after the home app h counts as an opening.
        u.accept(in, "v", "V", t + 6_000);
        u.accept(UsageEvents.Event.SCREEN_NON_INTERACTIVE, null, null, t + 7_000);
        u.accept(UsageEvents.Event.SCREEN_INTERACTIVE, null, null, t + 86_400_000L);
        // Turning the screen back on a day later, with v still the last app resumed, counts as the
        // second opening, on a second UTC day.
        assertEquals(Integer.valueOf(2), u.opens.get("v"));
        assertEquals(2, u.openingDays.get("v").size());
        // Home apps and the app's own package never get a count.
        assertFalse(u.opens.containsKey("h") || u.opens.containsKey("me"));
    }
}
