/*
 * Robolectric tests of the daily usage report. The first test arms a report for yesterday's 23:00
 * that never fired, sends a boot broadcast, and checks several things: the notification posted for
 * yesterday, today's alarm at 23:00, and that tapping the notification opens `Timeline` on that
 * day. The second test goes through the settings dialog to move the push time and then switch it
 * off. The third calls `DailyReportSummary.summarize` directly to check how short days are worded
 * and how long lists are cut.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.selderia.pause.Phone.at;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.texts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DailyReportTest {
    @Rule public final TestRule noon = Phone.aboutNoon();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void allowNotifications() {
        // Without this permission the report could not be posted, and `posted()` would time out.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void missedReportIsPostedAfterBootAndOpensThatDay() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        Phone.install("com.example.reader", "阅读", Intent.CATEGORY_LAUNCHER);
        Phone.install("com.example.chat", "聊天", Intent.CATEGORY_LAUNCHER);
        // Reader runs 45 minutes and chat only 40 s. The report therefore counts two apps but 45
        // minutes in total, and words chat as "每段不足 1 分钟".
        Phone.use("com.example.reader", yesterday, LocalTime.of(21, 0), LocalTime.of(21, 45));
        Phone.use("com.example.chat", yesterday, LocalTime.of(22, 0), LocalTime.of(22, 0, 40));
        // Yesterday's 23:00 report was armed, but the phone was off when it came due.
        app.getSharedPreferences(DailyReportAlarm.STORE, 0).edit()
                .putLong("due", at(yesterday, LocalTime.of(23, 0))).putLong("day", yesterday.toEpochDay()).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // `posted()` looks the notification up by the tag "report/" plus the date, together with
        // id 2300.
        Notification notice = posted("report/" + yesterday);
        assertEquals(yesterday.getMonthValue() + "月" + yesterday.getDayOfMonth() + "日 · 使用日报",
                notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("阅读用时最多 · 使用了 2 个应用 · 共 45 分钟", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("使用了 2 个应用 · 共 45 分钟（仅计单次满 1 分钟的记录）\n阅读  45 分钟\n聊天  每段不足 1 分钟\n主动放下 0 次",
                notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Today's report is armed for 23:00.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(at(LocalDate.now(), LocalTime.of(23, 0)), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Starts `Timeline` with the intent saved inside the content `PendingIntent`, just as a
        // tap would.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        Timeline page = Robolectric.buildActivity(Timeline.class, tap).setup().get();
        Phone.settle();
        List<String> texts = texts(page.getWindow().getDecorView());
        String title = yesterday.getMonthValue() + "月" + yesterday.getDayOfMonth() + "日";
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(title)));
        int reader = texts.indexOf("阅读");
        // Somewhere within the three texts starting at the reader's name, its single session must
        // show as 100% of the day.
        assertTrue(texts.toString(), reader > 0 && texts.subList(reader, reader + 3).contains("1 段使用  ·  100%"));
    }

    @Test public void settingsDialogSetsTheTimeAndSwitchesOff() {
        Timeline page = Robolectric.buildActivity(Timeline.class).setup().get();
        ShadowLooper.idleMainLooper();
        click(page, "每日报告");
        ShadowLooper.idleMainLooper();
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Before any change, the row shows the push time as 23:00.
        click(settings, "推送时间  23:00");
        ShadowLooper.idleMainLooper();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // `updateTime` followed by the positive button delivers 21:30 to the dialog's time
        // listener.
        clock.updateTime(21, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(settings).contains("推送时间  21:30"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(at(LocalDate.now(), LocalTime.of(21, 30)), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Switching the daily push off must cancel every scheduled alarm and change the status
        // text to "已关闭".
        click(settings, "每日推送");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), alarms.getScheduledAlarms());
        assertEquals("已关闭", DailyReportSettings.status(page));
    }

    @Test public void summaryWordsShortDaysAndCutsLongLists() {
        // A fixed date in UTC keeps the entries independent of the current date and zone.
        LocalDate day = LocalDate.of(2024, 3, 4);
        List<DayHistory.Entry> entries = new ArrayList<>();
        // A single 30 s entry, so no session reaches the one-minute threshold.
        entries.add(new DayHistory.Entry("chat", 0, 30_000, 0, day, ZoneOffset.UTC));
        // The third argument shows up in the details as "主动放下 2 次"; the next call passes 0.
        DailyReportSummary shortDay = DailyReportSummary.summarize(entries, pkg -> "聊天", 2);
        // Without a counted minute the headline names no app.
        assertEquals("使用了 1 个应用 · 每段均不足 1 分钟", shortDay.headline);
        assertEquals("使用了 1 个应用 · 每段均不足 1 分钟\n聊天  每段不足 1 分钟\n主动放下 2 次", shortDay.details);
        // Adds app1 to app6 with i minutes each, making seven apps together with chat. The details
        // list the top five by minutes, then "另有 2 个应用" for app1 and chat.
        for (int i = 1; i <= 6; i++) entries.add(new DayHistory.Entry("app" + i, 0, i * 60_000L, 0, day, ZoneOffset.UTC));
        String[] lines = DailyReportSummary.summarize(entries, pkg -> pkg, 0).details.split("\n");
        assertEquals(List.of("app6  6 分钟", "app5  5 分钟", "app4  4 分钟", "app3  3 分钟", "app2  2 分钟", "另有 2 个应用"),
                List.of(lines).subList(1, 7));
    }

    private Notification posted(String tag) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The report is built on DailyReportAlarm's own worker thread.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Notification found = shadowOf(manager).getNotification(tag, 2300);
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("no report " + tag);
    }
}
