/*
 * Tests how Gate works out how a paused app was opened. Window and tap events are fed to the
 * connected Gate, and notification clicks reach it through `MediaAccess`. The first test opens the
 * target five ways, checks the card on each pause screen, and then checks the per-kind counts in
 * the `Timeline` detail. The second shows that stale taps, or windows with no tap, give an unknown
 * origin until a late notification click updates the shown screen. The third tests
 * `LaunchOrigin.surfaceLabel` and a bare `LaunchOrigin` directly.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.find;
import static studio.selderia.pause.Phone.texts;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** How a paused app was opened, as Gate works it out from accessibility events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class LaunchOriginTest {
    private static final String TARGET = "com.example.video", OTHER = "com.example.chat",
            LAUNCHER = "com.example.launcher", SYSTEM_UI = "com.android.systemui";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Gate> gate;

    @Before public void connect() {
        Phone.enableGate();
        Phone.install(TARGET, "视频", Intent.CATEGORY_LAUNCHER);
        Phone.install(OTHER, "聊天", Intent.CATEGORY_LAUNCHER);
        Phone.install(LAUNCHER, "启动器", Intent.CATEGORY_HOME);
        app.getSharedPreferences("pause", 0).edit().putStringSet("targets", Set.of(TARGET)).commit();
        // Connects only after the apps are installed and the target is stored.
        gate = Phone.connect();
    }

    /** Gate keeps its connected instance in a static; later test classes must not meet it. */
    @After public void disconnect() {
        gate.destroy();
    }

    @Test public void eachWayOfOpeningShowsItsCardAndCounts() throws Exception {
        MediaAccess notices = Robolectric.setupService(MediaAccess.class);
        String[][] cases = {
                {"home", "手机桌面", "桌面图标、文件夹和快捷方式都归在这里。"},
                {"app_list", "应用列表", "你在「全部应用」里选了这个应用。"},
                {"recents", "最近任务", "你在多任务界面切回了这个应用。"},
                {"app", "其他应用", "上一个应用是「聊天」。"},
                {"notification", "应用通知", "你点了「视频」发来的通知。"},
        };
        for (String[] c : cases) {
            switch (c[0]) {
                // A tap on the launcher after its home-screen window counts as opening from home;
                // the same tap after an app-list window counts as opening from the app list.
                case "home": window(LAUNCHER, "Home screen 1 of 2"); click(LAUNCHER); break;
                case "app_list": window(LAUNCHER, "应用列表"); click(LAUNCHER); break;
                // Recents means another app was in front, then the system UI's "Overview" window
                // was tapped.
                case "recents": window(OTHER, null); window(SYSTEM_UI, "Overview"); click(SYSTEM_UI); break;
                // Opening from another app needs a tap inside that app, here made 1 s after its
                // window.
                case "app": window(OTHER, null); pass(1_000); click(OTHER); break;
                default:
                    window(LAUNCHER, null);
                    window(SYSTEM_UI, "Notification shade");
                    click(SYSTEM_UI);
                    // Opening from a notification needs both a tap in the shade and `MediaAccess`
                    // seeing the target's notification removed with `REASON_CLICK`.
                    notices.onNotificationRemoved(notice("小明", "周末一起看这个"), null,
                            NotificationListenerService.REASON_CLICK);
            }
            // The target's window comes 300 ms after the tap.
            pass(300);
            window(TARGET, null);
            Interruption screen = openInterruption();
            assertEquals(c[0], screen.getIntent().getStringExtra("origin_kind"));
            List<String> texts = texts(screen.getWindow().getDecorView());
            assertTrue(c[0] + ": " + texts, texts.contains("本次打开方式"));
            assertTrue(c[0] + ": " + texts, texts.contains(c[1]));
            assertTrue(c[0] + ": " + texts, texts.contains(c[2]));
            // Only the "app" case offers a way back to chat, and only the "notification" case
            // offers to view the notification.
            assertEquals(c[0], c[0].equals("app"), texts.contains("返回「聊天」"));
            assertEquals(c[0], c[0].equals("notification"), texts.contains("查看通知内容 ›"));
            if (c[0].equals("notification")) {
                find(screen.getWindow().getDecorView(), OpeningSourceView.class).performClick();
                AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(shadowOf(preview).getMessage().toString().endsWith("小明 · 周末一起看这个"));
                preview.dismiss();
            }
            // Each case begins 5 s after the previous one was checked.
            pass(5_000);
        }
        Timeline detail = Robolectric.buildActivity(Timeline.class, new Intent(app, Timeline.class)
                .putExtra("pausePackage", TARGET).putExtra("period", "DAY")).setup().get();
        // The insights load on HistoryArchive's single worker and bind on the main thread.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5 && !shown.contains("打开来源"); i++) {
            Phone.settle();
            shown = texts(detail.getWindow().getDecorView());
        }
        assertTrue(shown.toString(), shown.contains("打开来源"));
        // The target was opened five times, once by each kind.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("打开 5 次\n")
                && t.contains("桌面 1 次") && t.contains("应用列表 1 次") && t.contains("最近任务 1 次")
                && t.contains("其他应用 1 次") && t.contains("通知 1 次")));
    }

    @Test public void staleOrUntappedSurfacesAreUnknownUntilALateNotificationClick() {
        window(LAUNCHER, "Apps list");
        click(LAUNCHER);
        // Just past `FRESH_MS`, the app-list tap is too old to count, so the origin is unknown.
        pass(LaunchOrigin.FRESH_MS + 1);
        window(TARGET, null);
        assertTrue(texts(openInterruption().getWindow().getDecorView()).contains("来源不明"));
        // Another app in front without a tap in it tells nothing either.
        window(OTHER, null);
        pass(300);
        window(TARGET, null);
        List<String> texts = texts(openInterruption().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("来源不明") && !texts.contains("返回「聊天」"));
        // The click reaches MediaAccess only after the target's window: the shown card follows it.
        window(LAUNCHER, null);
        window(SYSTEM_UI, "Notification shade");
        click(SYSTEM_UI);
        pass(300);
        window(TARGET, null);
        Interruption screen = openInterruption();
        assertEquals("unknown", screen.getIntent().getStringExtra("origin_kind"));
        pass(200);
        // The click arrives 200 ms after the screen appeared. The screen's intent and card must
        // then switch to "notification".
        Robolectric.setupService(MediaAccess.class).onNotificationRemoved(notice("小明", "在吗"), null,
                NotificationListenerService.REASON_CLICK);
        assertEquals("notification", screen.getIntent().getStringExtra("origin_kind"));
        texts = texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("应用通知") && texts.contains("你点了「视频」发来的通知。"));
    }

    @Test public void surfaceRules() {
        // English and Chinese labels for home, app list and recents. The notification shade and
        // null map to UNKNOWN.
        String[][] words = {{"Home screen 2 of 3", "HOME"}, {"主屏幕", "HOME"}, {"Apps list", "APP_LIST"},
                {"全部应用", "APP_LIST"}, {"Recent apps", "RECENTS"}, {"最近任务", "RECENTS"},
                {"Overview", "RECENTS"}, {"Notification shade", "UNKNOWN"}, {null, "UNKNOWN"}};
        for (String[] w : words) assertEquals(w[0], w[1], LaunchOrigin.surfaceLabel(w[0]).name());

        LaunchOrigin origins = new LaunchOrigin();
        // A shade window with HOME passed but without the first flag resolves to UNKNOWN. The
        // launcher window with the first flag set resolves to HOME, even though UNKNOWN is passed.
        origins.window(SYSTEM_UI, "Shade", false, true, LaunchOrigin.Kind.HOME, 1_000);
        assertEquals(LaunchOrigin.Kind.UNKNOWN, origins.resolve(TARGET, 1_500, null).kind);
        origins.window(LAUNCHER, "Launcher", true, false, LaunchOrigin.Kind.UNKNOWN, 2_000);
        assertEquals(LaunchOrigin.Kind.HOME, origins.resolve(TARGET, 2_500, null).kind);
        // A tap in an app counts only for that app: the next app's window drops it.
        origins.window(OTHER, "Main", false, false, LaunchOrigin.Kind.UNKNOWN, 3_000);
        // A tap in `OTHER` makes it the origin; the maps window that follows at 3_600 drops it.
        origins.click(OTHER, "Button", false, false, 3_200);
        assertEquals(OTHER, origins.resolve(TARGET, 3_500, null).fromPackage);
        origins.window("com.example.maps", "Main", false, false, LaunchOrigin.Kind.UNKNOWN, 3_600);
        assertEquals(LaunchOrigin.Kind.UNKNOWN, origins.resolve(TARGET, 3_800, null).kind);
        // The target's own earlier window, even tapped, is no origin.
        origins.window(TARGET, "Player", false, false, LaunchOrigin.Kind.UNKNOWN, 4_000);
        // A tap inside the target's own earlier window gives no origin.
        origins.click(TARGET, "Button", false, false, 4_100);
        assertEquals(LaunchOrigin.Kind.UNKNOWN, origins.resolve(TARGET, 4_300, null).kind);
    }

    private StatusBarNotification notice(String title, String text) {
        Notification n = new Notification.Builder(app, "messages")
                .setContentTitle(title).setContentText(text).build();
        // A notification posted by the target package under this process's uid, as `MediaAccess`
        // would see it.
        return new StatusBarNotification(TARGET, TARGET, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private void window(String pkg, String text) { Phone.window(gate.get(), pkg, text); }

    private void click(String pkg) { Phone.tap(gate.get(), pkg); }

    private static void pass(long ms) {
        // Advances the main looper's clock by `ms` and runs whatever falls due, so event times
        // move forward between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The pause screen Gate started, shown with its own window event as on a device. */
    private Interruption openInterruption() {
        Interruption screen = Phone.pauseScreen();
        assertFalse(screen.isFinishing());
        // Sends this app's own window event, as a device would when the pause screen comes to the
        // front.
        window(app.getPackageName(), null);
        return screen;
    }
}
