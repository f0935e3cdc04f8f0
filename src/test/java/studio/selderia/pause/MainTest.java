/*
 * Robolectric tests that drive Main through its overview, permission guide, breath settings and
 * practice breath, reading and tapping views by their text through Phone's find and click. Every
 * test shares the app's "pause" preferences, seeding them before launch and checking what Main
 * wrote back. home() commits guideSeen first, so Main opens on the overview; launch() leaves that
 * flag alone, so a fresh install opens on the guide. After each action the main looper is idled,
 * because dialog results and redraws are posted rather than run inline.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;

/** Home overview, permission guide, breath settings and the practice breath. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The same preferences file Main reads, so values committed here are what the activity sees
     * when it is created.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pause", 0);

    /**
     * Kept so a test can pause and resume the running activity, or save its state and destroy it,
     * after launch returns.
     */
    private ActivityController<Main> controller;

    private Main launch() {
        // setup() runs create, start and resume; idling afterwards flushes posted layout work so
        // find sees the drawn views.
        controller = Robolectric.buildActivity(Main.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Main home() {
        // commit() writes synchronously, so the flag is already stored when Main checks it during
        // creation.
        prefs.edit().putBoolean("guideSeen", true).commit();
        return launch();
    }

    @Test
    public void overviewShowsStateCountsFocusAndRows() {
        // Recorded the way the pause screen records its outcomes.
        for (int i = 0; i < 5; i++) PauseHistory.record(prefs, LocalDate.now(), "com.example.video", i < 2);
        Main main = home();
        // No accessibility setting has been written yet, so the overview reports the service as
        // off.
        assertNotNull(find(main, "○  服务未开启"));
        assertNotNull(find(main, "5"));
        assertNotNull(find(main, "3 次放下  ·  2 次继续"));
        for (String row : new String[]{"选择提醒应用", "权限与后台运行", "停顿时长", "提醒自己的话", "每日报告", "备份与恢复"})
            assertNotNull(row, find(main, row));
        // The overview changes without a relaunch, so Main must watch the accessibility setting
        // while it is shown.
        Phone.enableGate();
        assertNotNull(find(main, "●  服务已开启"));

        // Without a chosen app the focus button leads to the picker first.
        click(main, "专注 25 分钟");
        assertTrue(main.choosing);
        click(main, "完成");
        // Targets are written directly after closing the picker, so the second focus click skips
        // the picker.
        prefs.edit().putStringSet("targets", Collections.singleton("com.example.video")).commit();
        click(main, "专注 25 分钟");
        assertNotNull(find(main, "专注中 · 剩余 25 分钟"));
        // 25 min − 24 min 1 s leaves 59 s, which is shown as 1 minute, so the remaining time is
        // rounded up to whole minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(24).plusSeconds(1));
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "专注中 · 剩余 1 分钟"));
        click(main, "专注中");
        // Tapping the running focus label asks for confirmation; only the positive button ends the
        // focus period.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, FocusMode.remaining(main));
        assertNotNull(find(main, "专注 25 分钟"));

        click(main, "今日停顿");
        assertEquals(Timeline.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideShowsPermissionsOpensTheirScreensAndCloses() {
        // guideSeen is unset, so this launch opens on the permission guide rather than the
        // overview.
        Main main = launch();
        assertNotNull(find(main, "权限与后台运行"));
        assertNull(find(main, "今日停顿"));
        // Each permission card starts the matching system settings screen; getNextStartedActivity
        // consumes that intent, so each check sees only the latest launch.
        click(main, "应用拦截");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        click(main, "应用使用情况");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        click(main, "忽略电池优化");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(main).getNextStartedActivity().getAction());
        // Back from the system screen, the guide shows the new state and opens the general list.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        // pause() then resume() stands in for coming back from the system screen, so the guide
        // rereads permission state on resume.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // The card two levels above the title carries an accessibility description that begins
        // with its name and its on or off state.
        assertTrue(((View) find(main, "忽略电池优化").getParent().getParent()).getContentDescription()
                .toString().startsWith("忽略电池优化，已开启"));
        // Once the exemption is granted, the same card opens the general battery optimization list
        // instead of the per-app request.
        click(main, "忽略电池优化");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
        View card = (View) find(main, "应用拦截").getParent().getParent();
        assertTrue(card.getContentDescription().toString().startsWith("应用拦截，未开启"));
        // Turning the service on while the guide is open updates its card in place.
        Phone.enableGate();
        assertTrue(card.getContentDescription().toString().startsWith("应用拦截，已开启"));

        // Leaving the guide stores guideSeen, which is why the final fresh launch opens on the
        // overview.
        click(main, "进入一息");
        assertTrue(prefs.getBoolean("guideSeen", false));
        assertNotNull(find(main, "今日停顿"));
        click(main, "权限与后台运行");
        assertNotNull(find(main, "进入一息"));
        // Back from a guide opened from the overview returns to the overview instead of closing
        // Main.
        main.onBackPressed();
        assertNotNull(find(main, "今日停顿"));
        // Once seen, a fresh launch opens on the overview.
        assertNotNull(find(launch(), "今日停顿"));
    }

    @Test
    public void breathSettingsStoreLengthAndPhrase() {
        Main main = home();
        click(main, "停顿时长");
        AlertDialog lengths = ShadowAlertDialog.getLatestAlertDialog();
        // The third choice in the length list stores 12 seconds, and the overview row shows the
        // new value.
        shadowOf(lengths).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(12, prefs.getInt("seconds", 0));
        assertNotNull(find(main, "12 秒"));

        click(main, "提醒自己的话");
        AlertDialog phrase = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) phrase.findViewById(android.R.id.edit)).setText("  先喝口水  ");
        phrase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("先喝口水", prefs.getString("phrase", null));
        assertNotNull(find(main, "先喝口水"));
        // The breath page shows the chosen phrase.
        click(main, "体验一次呼吸");
        assertNotNull(find(main, "先喝口水"));
    }

    @Test
    public void practiceBreathGoesThroughReasonAndLengthAndBack() {
        Main main = home();
        click(main, "体验一次呼吸");
        assertNotNull(find(main, "今日已打开"));
        assertNotNull(find(main, "示例 · 已使用 5 分钟"));
        click(main, "输入打开原因");
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        Button next = reason.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button stays disabled until the reason is long enough.
        assertFalse(next.isEnabled());
        find(reason.getWindow().getDecorView(), EditText.class).setText("回个消息吧");
        assertTrue(next.isEnabled());
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "这次想用多久？"));
        assertNotNull(find(main, "1 分钟"));
        // In the practice breath, starting from the length page opens no other app and returns to
        // the overview.
        click(main, "开始使用");
        assertNotNull(find(main, "今日停顿"));

        // Back from either page returns to the overview; 回到桌面 also opens the launcher.
        click(main, "体验一次呼吸");
        main.onBackPressed();
        assertNotNull(find(main, "今日停顿"));
        click(main, "体验一次呼吸");
        click(main, "回到桌面");
        assertNotNull(find(main, "今日停顿"));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
    }

    @Test
    public void phraseFallsBackWhenBlankAndLengthKeepsOddValues() {
        // 30 seconds is not among the dialog's choices.
        prefs.edit().putInt("seconds", 30).commit();
        Main main = home();
        click(main, "停顿时长");
        AlertDialog lengths = ShadowAlertDialog.getLatestAlertDialog();
        // A stored length outside the choices checks the first one but stays as it is.
        assertEquals(0, lengths.getListView().getCheckedItemPosition());
        // Cancelling leaves the stored odd value untouched even though the list shows the first
        // choice checked.
        lengths.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(30, prefs.getInt("seconds", 0));

        click(main, "提醒自己的话");
        AlertDialog phrase = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = phrase.findViewById(android.R.id.edit);
        field.setText("长".repeat(70));
        // Text of 70 characters is cut to 64, so the field caps its length.
        assertEquals(64, field.length());
        field.setText(" \n  ");
        // A phrase of only spaces and newlines stores the default phrase instead.
        phrase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Breath.DEFAULT_PHRASE, prefs.getString("phrase", null));
        assertNotNull(find(main, "留意一下"));
    }

    @Test
    public void reasonNeedsFiveVisibleCharactersAndUnlimitedWaitsTenSeconds() {
        Main main = home();
        click(main, "体验一次呼吸");
        click(main, "输入打开原因");
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        Button next = reason.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText field = find(reason.getWindow().getDecorView(), EditText.class);
        // Spaces do not count and a joined emoji family is one character.
        field.setText("a b\u3000c \uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67");
        assertFalse(next.isEnabled());
        // On this short screen the count shows on the button itself.
        assertEquals("还差 1 字", next.getText().toString());
        // Adding d brings the count to 5, which enables the button.
        field.append("d");
        assertTrue(next.isEnabled());
        next.performClick();
        ShadowLooper.idleMainLooper();

        // Nine taps move the length from the first step, 1 minute, to the last step, no limit; the
        // + button is then disabled at the end.
        for (int i = 0; i < 9; i++) click(main, "+");
        assertNotNull(find(main, "无限制"));
        Button start = (Button) find(main, "10秒后继续");
        assertFalse(start.isEnabled());
        assertFalse(((Button) find(main, "+")).isEnabled());
        // Four of the ten required seconds pass before the activity is recreated.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // Recreated, the page comes back on the same step with the same deadline.
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        // Rebuilt from the saved bundle, the wait keeps its original deadline, so 10 − 4 = 6
        // seconds remain.
        main = Robolectric.buildActivity(Main.class).setup(saved).get();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "无限制"));
        start = (Button) find(main, "6秒后继续");
        // Under Robolectric the window never reports itself visible, so the countdown does not tick;
        // a click still checks the clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // 4 + 5 = 9 seconds have passed, so the click is refused and the page stays.
        start.performClick();
        assertNotNull(find(main, "无限制"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The tenth second has passed, so this click is accepted and Main returns to the overview.
        start.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "今日停顿"));
    }
}
