/*
 * Tests the pause screen (Interruption) that a Gate service shows in front of the VIDEO target,
 * and what each of its exits records. The exits are going home, five quick emergency taps,
 * returning to the app or notification it came from, and "enough for today" or a remembered
 * reason. Each test reads the results back from the "pause" and "insights" preferences, the
 * started activity intent, the latest toast and the screen's finishing state. Every test gets a
 * freshly connected Gate, and tearDown destroys whichever one is current.
 */
package studio.selderia.pause;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.VIDEO;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PutDownTest {
    /**
     * A second app with a launcher entry, used as "another window" and as the origin to return to.
     */
    private static final String CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pause = app.getSharedPreferences("pause", Context.MODE_PRIVATE);
    /**
     * Reassigned by show, so tearDown always destroys the live one.
     */
    private ServiceController<Gate> gate;

    @Before public void setUp() {
        Phone.makeTarget();
        Phone.install(CHAT, "聊天", Intent.CATEGORY_LAUNCHER);
        gate = Phone.connect();
    }

    /**
     * Destroys the current Gate, which may be the one show created rather than the one from setUp.
     */
    @After public void tearDown() { gate.destroy(); }

    /**
     * A pause screen for the target with the given extras, as Gate.visitRequest builds it. A Gate
     * connected afresh, before any window, adopts it as its prompt.
     */
    private Interruption show(Intent extras) {
        gate.destroy();
        gate = Phone.connect();
        Intent visit = new Intent(app, Interruption.class).putExtra("target", VIDEO)
                .putExtra("visit", SystemClock.elapsedRealtimeNanos()).putExtra("countOnShow", true)
                .putExtras(extras);
        return Phone.show(visit);
    }

    private void window(String pkg) { Phone.window(gate.get(), pkg, null); }

    private View root(Interruption screen) { return screen.getWindow().getDecorView(); }

    /**
     * Daily counters are keyed "<today>.<kind>.<target>", so each day starts at 0.
     */
    private int count(String kind) { return pause.getInt(LocalDate.now() + "." + kind + "." + VIDEO, 0); }

    @Test public void homeThenEmergencyTapsLetTheTargetThroughOnce() {
        Interruption screen = Phone.pauseTarget(gate.get());
        click(root(screen), "回到桌面");
        assertTrue(screen.isFinishing());
        // Going home finishes the screen and starts an intent with the home category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, count("leave"));
        assertTrue(Insights.lastPutDown(app, VIDEO) > 0);

        window(CHAT);
        screen = Phone.pauseTarget(gate.get());
        // The label's text carries a line break, and the click handler sits on its parent view.
        View emergency = (View) find(root(screen), "紧\n急").getParent();
        // Four taps, from 1 to 4, each answered by a countdown toast.
        for (int tap = 1; tap < 5; tap++) emergency.performClick();
        // After four taps the toast asks for one more.
        assertEquals("再点 1 次进入", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        emergency.performClick();
        assertTrue(screen.isFinishing());
        // The pass covers the target's next windows, and ends with the first other window.
        Phone.window(gate.get(), VIDEO, null);
        // No activity is started, so the target's window passes without a pause screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        window(CHAT);
        // CHAT's window ended the pass, so the target is paused again.
        Phone.pauseTarget(gate.get());
    }

    @Test public void emergencyTapsMustComeQuickly() {
        EmergencyTaps taps = new EmergencyTaps();
        // tap returns how many taps remain: the first of five leaves 4, and one 600 ms later
        // leaves 3.
        assertEquals(4, taps.tap(1_000));
        assertEquals(3, taps.tap(1_600));
        // 601 ms apart, or a clock that went back, starts over at one.
        assertEquals(4, taps.tap(2_201));
        // 2_000 is earlier than the previous 2_201, so the count restarts at one, leaving 4.
        assertEquals(4, taps.tap(2_000));
        assertEquals(3, taps.tap(2_100));
        assertEquals(2, taps.tap(2_200));
        assertEquals(1, taps.tap(2_300));
        // Five taps 100 ms apart bring the count to 0.
        assertEquals(0, taps.tap(2_400));
        // Reaching five starts the next count afresh.
        assertEquals(4, taps.tap(2_500));
    }

    @Test public void returnToTheAppItCameFromOrReplyOnce() {
        Interruption screen = show(new Intent().putExtra("origin_kind", "app")
                .putExtra("origin_package", CHAT).putExtra("return_package", CHAT));
        // The button label uses CHAT's installed name, "聊天".
        click(root(screen), "返回「聊天」");
        assertTrue(screen.isFinishing());
        // The started intent targets CHAT's package, and this exit counts as a leave.
        assertEquals(CHAT, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, count("leave"));

        // Opened from a notification: one minute to answer it.
        screen = show(new Intent().putExtra("origin_kind", "notification")
                .putExtra("notice_pkg", CHAT).putExtra("notice_title", "小林").putExtra("notice_text", "在吗"));
        click(root(screen), "只回这条消息 · 1 分钟");
        assertTrue(screen.isFinishing());
        // The reply window is the gap between the two stored timer values: 60_000 ms, one minute.
        assertEquals(60_000, pause.getLong("timer.until." + VIDEO, 0) - pause.getLong("timer.since." + VIDEO, 0));
        // Replying counts as entering rather than leaving.
        assertEquals(1, count("enter"));
    }

    @Test public void enoughForTodayThenACommonReason() {
        Interruption screen = show(new Intent().putExtra("expired", true)
                .putExtra("elapsed", 600_000L).putExtra("countOnShow", false));
        assertNotNull(find(root(screen), "本次使用已结束"));
        click(root(screen), "今天用够了");
        assertTrue(screen.isFinishing());
        // The choice is recorded for today and sends the user home.
        assertTrue(Gate.doneToday(app, VIDEO));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        app.getSharedPreferences("insights", Context.MODE_PRIVATE).edit().putStringSet("reasons/" + VIDEO,
                Collections.singleton("3\t1000\t回复工作消息")).commit();
        screen = show(new Intent());
        // Since today was already marked done, the next screen opens with a reminder of that
        // choice.
        assertNotNull(find(root(screen), "你今天已经选过「今天用够了」。\n你 "));
        click(root(screen), "回复工作消息");
        click(root(screen), "开始使用");
        assertTrue(screen.isFinishing());
        assertTrue(pause.getLong("timer.until." + VIDEO, 0) > 0);
        assertEquals(Collections.singletonList("回复工作消息"), Insights.commonReasons(app, VIDEO));
        assertTrue(app.getSharedPreferences("insights", Context.MODE_PRIVATE)
                .getStringSet("reasons/" + VIDEO, null).iterator().next().startsWith("4\t"));
    }
}
