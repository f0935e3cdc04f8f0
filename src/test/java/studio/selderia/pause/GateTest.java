/*
 * Gate tests driven through a fresh `Phone` fixture whose target is the video app. Each test opens
 * apps and reads the pause request that Gate starts, or the banner it shows. It then clicks
 * through the shown `Interruption` screen. The Gate service is destroyed after every test.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Gate pauses a target, a grant runs with its banner and expires, focus. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /**
     * A new fixture per test. `tearDown` must destroy its Gate, because Gate keeps its connected
     * instance in a static.
     */
    private Phone phone;

    @Before public void setUp() { phone = new Phone(Phone.VIDEO); }

    @After public void tearDown() { phone.gate.destroy(); }

    @Test public void targetOpeningIsCoveredByBreathPage() {
        // Opening an app that is not a target requests no pause.
        phone.open(Phone.NOTES);
        assertNull(phone.nextPause());
        phone.open(Phone.HOME);
        // Going home and then opening the target requests a pause, marked as not expired and
        // carrying an origin kind.
        phone.open(Phone.VIDEO);
        Intent request = phone.nextPause();
        assertEquals(Phone.VIDEO, request.getStringExtra("target"));
        assertFalse(request.getBooleanExtra("expired", true));
        assertTrue(request.hasExtra("origin_kind"));
        Interruption screen = Phone.show(request);
        List<String> texts = Phone.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("今日已打开", "输入打开原因", "回到桌面")));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("打开方式 · ")));
        // The "1 次" open count appears later, so the test waits for that text instead of reading
        // it once.
        assertTrue(texts.toString(), Phone.waitForText(screen, "1 次"));
    }

    @Test public void grantRunsWithBannerUntilTheEndPage() {
        phone.open(Phone.HOME);
        phone.open(Phone.VIDEO);
        Interruption screen = Phone.show(phone.nextPause());
        Phone.click(screen, "输入打开原因");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = Phone.find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("看 一 集");
        // The spaced-out reason "看 一 集" keeps the confirm button disabled; the longer reason below
        // enables it.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText("看一集纪录片");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Phone.click(screen, "开始使用");
        assertTrue(screen.isFinishing());
        phone.open(Phone.VIDEO);
        List<String> banner = phone.banner();
        assertTrue(banner.toString(), banner.containsAll(Arrays.asList("看一集纪录片", "办完了")));
        // The grant's countdown starts at one minute, and no pause is requested while it runs.
        assertTrue(banner.toString(), banner.contains("还剩 1 分 00 秒"));
        assertNull(phone.nextPause());

        // Advances the clock 61 s, past the one-minute grant. The banner must disappear, and an
        // expired pause must be requested.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(phone.banner().isEmpty());
        Intent expired = phone.nextPause();
        assertTrue(expired.getBooleanExtra("expired", false));
        Interruption end = Phone.show(expired);
        List<String> texts = Phone.texts(end.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "本次使用已结束", "继续", "今天用够了", "回到桌面")));
        // "继续" on the end page leads back to asking for an opening reason.
        Phone.click(end, "继续");
        assertTrue(Phone.texts(end.getWindow().getDecorView()).contains("输入打开原因"));
    }

    @Test public void focusPausesEveryOpeningUntilStoppedFromMain() {
        // A grant already runs when focus starts. Once focus is stopped, its banner is expected
        // again.
        phone.grant(1, "回复一条工作消息");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        Phone.click(main, "进入一息");
        Phone.click(main, "专注 25 分钟");
        // Starting focus requests a focus pause at once, without any new opening.
        assertTrue(FocusMode.remaining(main) > 0);
        Intent request = phone.nextPause();
        assertTrue(request.getBooleanExtra("focus", false));
        Interruption screen = Phone.show(request);
        assertTrue(Phone.texts(screen.getWindow().getDecorView()).contains("专注中"));

        phone.open(Phone.HOME);
        phone.open(Phone.VIDEO);
        // While focus lasts, even an ordinary home-then-open is paused as focus.
        assertTrue(phone.nextPause().getBooleanExtra("focus", false));

        // The focus button shows the remaining 25 minutes. Confirming the dialog stops focus, and
        // `remaining` drops to 0.
        Phone.click(main, "专注中 · 剩余 25 分钟");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, FocusMode.remaining(main));
        assertTrue(phone.banner().contains("办完了"));
    }
}
