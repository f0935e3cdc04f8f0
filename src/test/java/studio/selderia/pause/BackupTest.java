/*
 * Robolectric tests of backup export and import, of the pending-restore journal and of how two
 * histories merge. `device()` seeds the state for every test: usage access, two launcher apps,
 * three usage sessions on the two days before today, and a pause store with one target.
 * `document()` drives the "备份与恢复" menu the way a user does, and answers the document picker with
 * an in-memory content Uri made by `file()`. It then waits for the resulting toast. `days()`
 * renders `HistoryArchive` for the two seeded days as strings, so a before/after comparison is a
 * plain list equality.
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Names of the SharedPreferences stores cleared to imitate a fresh install. A store missing
     * from this list would survive the "fresh install", and a failed import could then go
     * unnoticed.
     */
    private static final String[] STORES = {"pause", "reasonMarkers", "insights", "transferredUsage", "dailyReport", "usageArchive"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bytes behind each fake document Uri. An entry is written only when the output stream from
     * `file()` is closed, and every read serves the current bytes.
     */
    private final Map<Uri, byte[]> files = new HashMap<>();
    /**
     * Both dates are relative to the real clock, and `days()` reads exactly these two days.
     */
    private final LocalDate yesterday = LocalDate.now().minusDays(1), earlier = yesterday.minusDays(1);

    @Before
    public void device() {
        // Allows the usage-stats app op for this package, so the app can query the seeded usage.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String pkg : new String[]{"com.example.video", "com.example.chat"})
            Phone.listInLauncher(pkg, null, ApplicationInfo.CATEGORY_UNDEFINED);
        // Three sessions: two back-to-back on yesterday and one on the day before. The check
        // `before.size() == 3` relies on each becoming exactly one history row.
        Phone.use("com.example.video", yesterday, LocalTime.of(9, 0), LocalTime.of(9, 30));
        Phone.use("com.example.chat", yesterday, LocalTime.of(9, 30), LocalTime.of(9, 50));
        Phone.use("com.example.video", earlier, LocalTime.of(20, 0), LocalTime.of(20, 40));
        // `commit()` writes synchronously, so `guideSeen` and the single target are stored before
        // `Main` is built. The target set is what the import checks must see restored.
        app.getSharedPreferences("pause", Context.MODE_PRIVATE).edit().putBoolean("guideSeen", true)
                .putStringSet("targets", Set.of("com.example.video")).commit();
    }

    @Test
    public void exportImportIntoFreshInstallShowsSameDaysOnceAndRefusesCorruptRows() throws Exception {
        List<String> before = days();
        assertEquals(3, before.size());
        ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
        Uri backup = file("backup.json");
        // Exports, then imports the same file into the same device. The merge must recognise every
        // row it already holds, so the history stays identical.
        document(home, 0, backup, "备份已导出");
        // The device's own backup merged back doubles nothing.
        document(home, 1, backup, "备份已导入");
        assertEquals(before, days());

        // A fresh install: no stores, no usage events of its own.
        for (String name : STORES) app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the recorded usage events as well means any rows `days()` shows afterwards can
        // only come from an import.
        ShadowUsageStatsManager.reset();
        Uri corrupt = file("corrupt.json");
        JSONObject document = new JSONObject(new String(files.get(backup)));
        JSONObject usage = document.getJSONObject("stores").getJSONObject("transferredUsage");
        JSONArray rows = new JSONArray(usage.getString(yesterday.toString()));
        // Breaks the first row of yesterday: field 3 becomes one more than field 2 minus field 1.
        // If fields 1 and 2 are 1_800_000 ms apart, field 3 becomes 1_800_001, which the import
        // must reject.
        rows.getJSONArray(0).put(3, rows.getJSONArray(0).getLong(2) - rows.getJSONArray(0).getLong(1) + 1);
        // The day's rows are kept as a JSON string inside the object, so the edited array is
        // serialised back into a string.
        usage.put(yesterday.toString(), rows.toString());
        files.put(corrupt, document.toString().getBytes());
        // The refused import must write nothing at all: no history rows and not even the pause
        // store's targets.
        document(home, 1, corrupt, "导入失败，请选择有效的一息备份");
        assertTrue(days().isEmpty());
        assertFalse(app.getSharedPreferences("pause", Context.MODE_PRIVATE).contains("targets"));

        document(home, 1, backup, "备份已导入");
        assertEquals(before, days());
        assertEquals(Set.of("com.example.video"),
                app.getSharedPreferences("pause", Context.MODE_PRIVATE).getStringSet("targets", null));
        // A second import of the same file into the now-restored install must add no duplicate
        // rows.
        document(home, 1, backup, "备份已导入");
        assertEquals(before, days());
    }

    @Test
    public void interruptedImportIsFinishedWhenTheAppStarts() throws Exception {
        Uri backup = file("backup.json");
        // Exports directly, without the menu, only to obtain valid backup bytes.
        LocalBackup.exportFile(app, backup);
        List<String> before = days();
        for (String name : STORES) app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        ShadowUsageStatsManager.reset();
        // importFile wrote its journal, then the process died before the merge.
        File journal = new File(app.getFilesDir(), "pending-restore.json");
        // Places the backup bytes where the journal lives, as if the merge had never run.
        Files.write(journal.toPath(), files.get(backup));
        Robolectric.buildActivity(Main.class).setup();
        // Polls for up to 10 s of wall time, idling the main looper, until the restore started at
        // launch deletes the journal.
        for (long end = System.currentTimeMillis() + 10_000; journal.exists() && System.currentTimeMillis() < end; ) idle();
        assertFalse(journal.exists());
        assertEquals(before, days());
        assertTrue(app.getSharedPreferences("pause", Context.MODE_PRIVATE).getStringSet("targets", Set.of())
                .contains("com.example.video"));
    }

    @Test
    public void mergeCountsARowOnceAndJoinsOverlapsOfOnePackage() {
        ZoneId zone = ZoneId.systemDefault();
        // Traced: the first `a 0-100` appears in both lists and is kept once. `b 100-200` and `b
        // 150-250` overlap and join to `b 100-250` with duration 150. `a 300-400` and the flagged
        // `a 350-450` join to `a 300-450` and keep `reason` true. `a 450-500` only touches 450, so
        // it stays a separate row.
        List<DayHistory.Entry> left = List.of(entry("a", 0, 100, zone), entry("b", 100, 200, zone), entry("a", 300, 400, zone));
        DayHistory.Entry late = entry("a", 350, 450, zone);
        late.reason = true;
        List<DayHistory.Entry> right = List.of(entry("a", 0, 100, zone), entry("b", 150, 250, zone), late, entry("a", 450, 500, zone));
        List<String> merged = new ArrayList<>();
        for (DayHistory.Entry e : TransferHistory.merge(left, right)) merged.add(describe(e));
        // The shared row once, b's overlap once, a's reason kept; rows that only touch stay apart.
        assertEquals(List.of("a 0-100 100 false", "b 100-250 150 false", "a 300-450 150 true", "a 450-500 50 false"), merged);
    }

    private static DayHistory.Entry entry(String pkg, long start, long end, ZoneId zone) {
        // The fourth argument repeats `start`, and epoch day 0 serves as the date; the merge test
        // looks only at package, times, duration and reason.
        return new DayHistory.Entry(pkg, start, end, start, LocalDate.ofEpochDay(0), zone);
    }

    private static String describe(DayHistory.Entry e) {
        // Renders an entry as "pkg start-end duration reason", the format used both by the merge
        // assertion and by `days()`.
        return e.pkg + " " + e.start + "-" + e.end + " " + e.duration + " " + e.reason;
    }

    /** Picks 导出备份 (0) or 导入备份 (1) under 备份与恢复 and answers the picker with file. */
    private void document(ActivityController<Main> home, int item, Uri file, String outcome) {
        Main main = home.get();
        // Resetting first lets the wait loop below see only the toast this action produces.
        ShadowToast.reset();
        Phone.click(main, "备份与恢复");
        // Item 0 exports and item 1 imports.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The picker launch is only recorded, never shown, and it is answered with `RESULT_OK` and
        // the fake Uri as data.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        if (item == 1) {
            // An import then goes through pause and resume before the positive button of the
            // latest dialog is clicked.
            home.pause().resume();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The work finishes off the main thread, so the loop waits up to 10 s for any toast before
        // comparing its text.
        for (long end = System.currentTimeMillis() + 10_000; ShadowToast.getTextOfLatestToast() == null
                && System.currentTimeMillis() < end; ) idle();
        assertEquals(outcome, ShadowToast.getTextOfLatestToast());
    }

    /** A document the system picker would hand back, kept in memory. */
    private Uri file(String name) {
        Uri uri = Uri.parse("content://documents/" + name);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The stream copies its bytes into `files` only on `close()`, so an export becomes
        // readable only after the writer closes it.
        resolver.registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
            @Override public void close() { files.put(uri, toByteArray()); }
        });
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(files.get(uri)));
        return uri;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets background threads progress between looper idles. An interrupt is
        // turned into a test failure.
        try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private List<String> days() {
        List<String> shown = new ArrayList<>();
        HistoryArchive history = new HistoryArchive(app);
        // Reads `earlier` before `yesterday`, so the list order is fixed and lists can be compared
        // with `equals`.
        for (LocalDate day : List.of(earlier, yesterday))
            for (DayHistory.Entry e : history.read(day)) shown.add(day + " " + describe(e));
        return shown;
    }
}
