/*
 * End-to-end visit scenarios run through Phone, which feeds window events and broadcasts to the
 * gate and collects its pause requests. Pure unit tests of VisitWindow and UnlockWindow sit
 * alongside them. Together they pin down several rules: an SMS detour lasts 30 seconds, a grant
 * that ended while the user was away is stale, the entertainment run counts distinct apps over a
 * five-minute window, and an unlock is credited to a single window. Each Phone owns a Gate
 * controller that tearDown destroys.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Detours, stale grants, entertainment runs and the first app after unlock. */
@RunWith(RobolectricTestRunner.class)
public class VisitTest {
    private static final String VIDEO = Phone.VIDEO, HOME = Phone.HOME,
            SMS = Phone.SMS, NOTES = Phone.NOTES;
    private Phone phone;

    @After public void tearDown() { if (phone != null) phone.gate.destroy(); }

    @Test public void timedGrantOutlivesSmsDetourButOpenEndedIsPausedFromLauncher() {
        phone = new Phone(VIDEO);
        phone.grant(0, "回复妈妈的短信");
        phone.open(HOME);
        phone.open(SMS);
        // Twenty seconds stays inside the 30-second detour asserted in
        // detourLastsThirtySecondsAndNeedsSms, so returning to the video app is not paused.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        phone.open(VIDEO);
        assertNull(phone.nextPause());
        assertTrue(phone.banner().toString(), phone.banner().contains("回复妈妈的短信"));

        // 办完了 ends the timed visit; the open-ended one that follows keeps going through SMS only.
        phone.tapBanner("办完了");
        // Ending the timed visit removes its timer.until key for the package.
        assertFalse(phone.prefs.contains("timer.until." + VIDEO));
        phone.grant(9, "查一下今天的日程");
        assertTrue(phone.banner().contains("办完了"));
        phone.open(HOME);
        phone.open(SMS);
        phone.open(VIDEO);
        assertNull(phone.nextPause());
        assertTrue(phone.banner().toString(), phone.banner().containsAll(List.of("查一下今天的日程", "办完了")));
        // Launcher straight back to video, with no SMS in between, does not count as a detour, so
        // this open is paused.
        phone.open(HOME);
        phone.open(VIDEO);
        assertNotNull(phone.nextPause());
    }

    @Test public void grantThatEndedWhileAwayGivesFreshPause() {
        phone = new Phone(VIDEO);
        phone.grant(0, "看一下课程通知");
        phone.open(NOTES);
        // Two minutes away in a non-SMS app lets the timed grant run out. The return then gets an
        // ordinary pause with expired false, and the timer key is cleared.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        phone.open(VIDEO);
        Intent request = phone.nextPause();
        assertFalse(request.getBooleanExtra("expired", true));
        assertFalse(phone.prefs.contains("timer.until." + VIDEO));
    }

    /**
     * SMS is itself a target here, so its pause waits until the 30-second detour opened from video
     * runs out: nothing is requested at 29 s, and the SMS pause appears at 30 s.
     */
    @Test public void smsTargetWaitsForTheDetourToEnd() {
        phone = new Phone(VIDEO, SMS);
        phone.grant(0, "转发一个验证码");
        phone.open(SMS);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(phone.nextPause());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SMS, phone.nextPause().getStringExtra("target"));
    }

    @Test public void thirdEntertainmentAppWithinFiveMinutesShowsHint() {
        phone = new Phone(VIDEO, Phone.MUSIC, Phone.GAME);
        phone.open(VIDEO);
        assertEquals(1, phone.nextPause().getIntExtra("entertainmentRun", 0));
        phone.open(Phone.MUSIC);
        phone.open(Phone.GAME);
        Intent third = phone.nextPause();
        while (!Phone.GAME.equals(third.getStringExtra("target"))) third = phone.nextPause();
        Interruption screen = Phone.show(third);
        assertTrue(Phone.texts(screen.getWindow().getDecorView())
                .contains("这是你 5 分钟内打开的第 3 个娱乐应用。"));
    }

    /**
     * The first window after SCREEN_OFF and USER_PRESENT that is not the launcher is flagged and
     * stored once; NOTES opened afterwards adds no row.
     */
    @Test public void firstAppAfterUnlockIsRecordedOnce() {
        phone = new Phone(VIDEO);
        phone.broadcast(Intent.ACTION_SCREEN_OFF);
        phone.broadcast(Intent.ACTION_USER_PRESENT);
        phone.open(HOME);
        phone.open(VIDEO);
        assertTrue(phone.nextPause().getBooleanExtra("firstAfterUnlock", false));
        phone.open(NOTES);
        assertEquals(List.of(VIDEO), unlockRows(phone));

        // The app's window may beat the unlock broadcast.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // This time NOTES is opened before USER_PRESENT arrives. NOTES is therefore credited with
        // the unlock, and VIDEO is not flagged.
        phone.broadcast(Intent.ACTION_SCREEN_OFF);
        phone.open(NOTES);
        phone.broadcast(Intent.ACTION_USER_PRESENT);
        phone.open(VIDEO);
        assertFalse(phone.nextPause().getBooleanExtra("firstAfterUnlock", true));
        assertEquals(List.of(VIDEO, NOTES), unlockRows(phone));
    }

    @Test public void detourLastsThirtySecondsAndNeedsSms() {
        VisitWindow visits = new VisitWindow();
        // The two through flags are launcher and SMS in that order. A departure at 1 000 gives a
        // window of [1 000, 31 000), so returning is true at 30 999 and false at 31 000.
        visits.depart("a", true, null, 1_000);
        visits.through(true, false, 1_000);
        assertEquals(30_000, visits.left(1_000));
        assertFalse("launcher only", visits.returning("a", 2_000));
        visits.through(false, true, 2_000);
        assertTrue(visits.sawSms);
        assertFalse("not the owner", visits.returning("b", 2_000));
        assertTrue(visits.returning("a", 30_999));
        assertFalse(visits.returning("a", 31_000));
        // A pass after expiry clears the owner and leaves 0 ms.
        visits.through(true, false, 31_000);
        assertNull(visits.owner);
        assertEquals(0, visits.left(31_000));

        visits.depart("a", false, "r", 0);
        visits.through(false, true, 0);
        // A window that is neither launcher nor SMS ends the detour before its 30 seconds run out.
        visits.through(false, false, 5_000);
        assertFalse("another app ends it", visits.returning("a", 6_000));
    }

    @Test public void staleGrantsAndAdmittedVisits() {
        // With a grant ending at 10 000, a departure at 5 000 and a return at 10 000 or later, the
        // grant is stale; the end time itself counts as passed.
        assertTrue(VisitWindow.staleOnReturn(10_000, 5_000, 10_000, true));
        assertFalse("unknown opening keeps it for the end page",
                VisitWindow.staleOnReturn(10_000, 5_000, 20_000, false));
        assertFalse("never left", VisitWindow.staleOnReturn(10_000, -1, 20_000, true));
        assertFalse("still running", VisitWindow.staleOnReturn(10_000, 5_000, 9_999, true));
        assertFalse("no grant", VisitWindow.staleOnReturn(0, 5_000, 20_000, true));

        // True only when the first value exceeds the second and all three flags are false; equal
        // values give false.
        assertTrue(VisitWindow.newAdmittedVisit(2_000, 1_000, false, false, false));
        assertFalse(VisitWindow.newAdmittedVisit(1_000, 1_000, false, false, false));
        assertFalse(VisitWindow.newAdmittedVisit(2_000, 1_000, true, false, false));
        assertFalse(VisitWindow.newAdmittedVisit(2_000, 1_000, false, true, false));
        assertFalse(VisitWindow.newAdmittedVisit(2_000, 1_000, false, false, true));
    }

    @Test public void entertainmentRunCountsDifferentAppsOverFiveMinutes() {
        VisitWindow visits = new VisitWindow();
        assertEquals(1, visits.entertainment("a", 0));
        // Reopening the same app does not grow the run.
        assertEquals(1, visits.entertainment("a", 60_000));
        assertEquals(2, visits.entertainment("b", 100_000));
        assertEquals(3, visits.entertainment("c", 200_000));
        // The run is a, b, c, then d. a was last seen at 60 s, so it drops out exactly at 360 s,
        // 300 s later, and the run stays at 3.
        assertEquals("a left the window at 360 s", 3, visits.entertainment("d", 360_000));
    }

    @Test public void unlockGoesToOneWindow() {
        UnlockWindow unlocks = new UnlockWindow();
        // Before any screenOff there is no pending unlock, so window returns 0.
        assertEquals("no unlock yet", 0, unlocks.window("a", 0));
        unlocks.screenOff();
        assertEquals(0, unlocks.window("a", 10_000));
        assertEquals(0, unlocks.window("b", 11_000));
        // USER_PRESENT credits the first window since screenOff, here a, and later windows get 0.
        assertEquals("a", unlocks.present(500L, 12_000));
        assertEquals(0, unlocks.window("c", 13_000));

        unlocks.screenOff();
        unlocks.window("a", 20_000);
        // a opened 5 001 ms before the broadcast, too early to be credited. The unlock time of 900
        // then goes to the next window, b, and only to it.
        assertNull("too long before the broadcast", unlocks.present(900L, 25_001));
        assertEquals(900L, unlocks.window("b", 26_000));
        assertEquals(0, unlocks.window("c", 27_000));
    }

    /**
     * Rows are stored in the insights prefs under "u/<time>". The values are sorted as numbers so
     * the order follows time even when the digit counts differ, and field 3 of each pipe-separated
     * value is the package.
     */
    private static List<String> unlockRows(Phone phone) {
        List<Long> times = new ArrayList<>();
        Map<String, ?> rows = phone.app.getSharedPreferences("insights", 0).getAll();
        for (String key : rows.keySet()) if (key.startsWith("u/")) times.add(Long.parseLong(key.substring(2)));
        times.sort(null);
        List<String> apps = new ArrayList<>();
        for (long at : times) apps.add(((String) rows.get("u/" + at)).split("\\|")[3]);
        return apps;
    }
}
