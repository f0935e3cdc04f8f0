package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 8, 9 and 6: Gate pauses a target, a grant runs with its banner and expires, focus. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    private Phone phone;

    @Before public void setUp() { phone = new Phone(Phone.VIDEO); }

    @Test public void targetOpeningIsCoveredByBreathPage() {
        phone.open(Phone.NOTES);
        assertNull(phone.nextPause());
        phone.open(Phone.HOME);
        phone.open(Phone.VIDEO);
        Intent request = phone.nextPause();
        assertEquals(Phone.VIDEO, request.getStringExtra("target"));
        assertFalse(request.getBooleanExtra("expired", true));
        assertTrue(request.hasExtra("origin_kind"));
        Interruption screen = phone.show(request);
        List<String> texts = Phone.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("今日已打开", "输入打开原因", "回到桌面")));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("打开方式 · ")));
        assertTrue(texts.toString(), phone.waitForText(screen, "1 次"));
    }

    @Test public void grantRunsWithBannerUntilTheEndPage() {
        phone.open(Phone.HOME);
        phone.open(Phone.VIDEO);
        Interruption screen = phone.show(phone.nextPause());
        phone.click(screen, "输入打开原因");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = Phone.find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("看 一 集");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText("看一集纪录片");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        phone.click(screen, "开始使用");
        assertTrue(screen.isFinishing());
        phone.open(Phone.VIDEO);
        List<String> banner = phone.banner();
        assertTrue(banner.toString(), banner.containsAll(Arrays.asList("看一集纪录片", "办完了")));
        assertTrue(banner.toString(), banner.contains("还剩 1 分 00 秒"));
        assertNull(phone.nextPause());

        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(phone.banner().isEmpty());
        Intent expired = phone.nextPause();
        assertTrue(expired.getBooleanExtra("expired", false));
        Interruption end = phone.show(expired);
        List<String> texts = Phone.texts(end.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "本次使用已结束", "继续", "今天用够了", "回到桌面")));
        phone.click(end, "继续");
        assertTrue(Phone.texts(end.getWindow().getDecorView()).contains("输入打开原因"));
    }

    @Test public void focusPausesEveryOpeningUntilStoppedFromMain() {
        phone.grant(1, "回复一条工作消息");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        phone.click(main, "进入一息");
        phone.click(main, "专注 25 分钟");
        assertTrue(FocusMode.remaining(main) > 0);
        Intent request = phone.nextPause();
        assertTrue(request.getBooleanExtra("focus", false));
        Interruption screen = phone.show(request);
        assertTrue(Phone.texts(screen.getWindow().getDecorView()).contains("专注中"));

        phone.open(Phone.HOME);
        phone.open(Phone.VIDEO);
        assertTrue(phone.nextPause().getBooleanExtra("focus", false));

        phone.click(main, "专注中 · 剩余 25 分钟");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, FocusMode.remaining(main));
        assertTrue(phone.banner().contains("办完了"));
    }

    /** A phone with a launcher, an SMS app, a notes app and entertainment apps, and Gate on. */
    static final class Phone {
        static final String HOME = "com.example.launcher", SMS = "com.example.sms",
                NOTES = "com.example.notes", VIDEO = "com.example.video",
                MUSIC = "com.example.music", GAME = "com.example.game";
        final Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = app.getSharedPreferences("pause", 0);
        final Gate gate;

        Phone(String... targets) {
            Settings.Secure.putString(app.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    new ComponentName(app, Gate.class).flattenToString());
            install(HOME, Intent.CATEGORY_HOME, ApplicationInfo.CATEGORY_UNDEFINED);
            install(SMS, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_UNDEFINED);
            install(NOTES, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_PRODUCTIVITY);
            install(VIDEO, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_VIDEO);
            install(MUSIC, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_AUDIO);
            install(GAME, Intent.CATEGORY_LAUNCHER, ApplicationInfo.CATEGORY_GAME);
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS);
            gate = Robolectric.setupService(Gate.class);
            gate.onServiceConnected();
            prefs.edit().putStringSet("targets", new HashSet<>(Arrays.asList(targets))).commit();
            ShadowLooper.idleMainLooper();
        }

        private void install(String pkg, String category, int appCategory) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.category = appCategory;
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            pm.installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(main, filter);
        }

        /** The window of pkg comes to the front. */
        void open(String pkg) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(pkg + ".Main");
            event.setEventTime(android.os.SystemClock.uptimeMillis());
            gate.onAccessibilityEvent(event);
            ShadowLooper.idleMainLooper();
        }

        void broadcast(String action) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
        }

        /** The next pause screen Gate asked for, skipping other activities; null if none. */
        Intent nextPause() {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
                if (Interruption.class.getName().equals(next.getComponent() == null ? null
                        : next.getComponent().getClassName())) return next;
            return null;
        }

        Interruption show(Intent request) {
            ActivityController<Interruption> screen = Robolectric.buildActivity(Interruption.class, request);
            screen.setup();
            ShadowLooper.idleMainLooper();
            return screen.get();
        }

        /** Breath page → reason → length page → grant, from the launcher. */
        void grant(int minutesIndex, String reason) {
            open(HOME);
            open(VIDEO);
            Interruption screen = show(nextPause());
            click(screen, "输入打开原因");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).setText(reason);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            SessionLength length = find(screen.getWindow().getDecorView(), SessionLength.class);
            // The slider index: 0 is 1 minute, 9 is open-ended, which needs a 10 s wait. Robolectric
            // keeps the window's visibility GONE, so the wait's label never ticks; the button
            // still checks the clock when tapped.
            length.slider.setProgress(minutesIndex);
            if (minutesIndex == 9) ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            length.confirm.performClick();
            ShadowLooper.idleMainLooper();
            open(VIDEO);
        }

        /** Texts of Gate's banner overlay, empty while none shows. */
        List<String> banner() {
            View banner = bannerView();
            return banner == null ? new ArrayList<>() : texts(banner);
        }

        private View bannerView() {
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                    gate.getSystemService(WindowManager.class))).getViews())
                if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) return view;
            return null;
        }

        void tapBanner(String label) {
            withText(bannerView(), label).performClick();
            ShadowLooper.idleMainLooper();
        }

        void click(android.app.Activity screen, String label) {
            View view = withText(screen.getWindow().getDecorView(), label);
            assertNotNull(label + " in " + texts(screen.getWindow().getDecorView()), view);
            view.performClick();
            ShadowLooper.idleMainLooper();
        }

        /** Waits for a text filled in by a worker thread. */
        boolean waitForText(android.app.Activity screen, String text) {
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                if (texts(screen.getWindow().getDecorView()).contains(text)) return true;
                try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
            }
            return false;
        }

        static List<String> texts(View view) {
            List<String> out = new ArrayList<>();
            if (view.getVisibility() != View.VISIBLE) return out;
            if (view instanceof TextView && ((TextView) view).length() > 0)
                out.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            return out;
        }

        static View withText(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) return null;
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = withText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) return found;
                }
            return null;
        }

        static <T extends View> T find(View view, Class<T> type) {
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    T found = find(((ViewGroup) view).getChildAt(i), type);
                    if (found != null) return found;
                }
            return null;
        }
    }
}
