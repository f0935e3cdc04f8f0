/*
 * Drives the app-picker screen end to end under Robolectric: four launcher apps are listed, Main
 * opens, and "选择提醒应用" opens the picker before every test. Each test works the screen through the
 * helpers below. tap clicks a grid tile by the name its content description starts with, search
 * types into the only EditText, and settle waits for the catalog to load. Results are checked in
 * two places. One is the tile names on screen. The other is the "pause" preferences, where checked
 * packages live in the "targets" string set and each one's label under "targetName.<package>".
 */
package studio.selderia.pause;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static studio.selderia.pause.Phone.click;
import static studio.selderia.pause.Phone.find;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

/** Choosing the apps to pause in Folders, reached from the overview. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file the tests seed and inspect, so a write here is what the picker reads or wrote.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pause", 0);
    private Main main;

    @Before
    public void openPicker() throws InterruptedException {
        // 微信 declares itself a game, but folders.txt files it under 社交社区.
        Phone.listInLauncher("com.tencent.mm", "微信", ApplicationInfo.CATEGORY_GAME);
        // Game and Maps declare other categories than 微信, and Notes declares none, so the four
        // apps spread over the four folder tiles the tests expect.
        Phone.listInLauncher("com.example.game", "Game", ApplicationInfo.CATEGORY_GAME);
        Phone.listInLauncher("com.example.maps", "Maps", ApplicationInfo.CATEGORY_MAPS);
        Phone.listInLauncher("com.example.notes", "Notes", ApplicationInfo.CATEGORY_UNDEFINED);
        // commit writes synchronously, so the flag is stored before the activity is created.
        prefs.edit().putBoolean("guideSeen", true).commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs whatever the activity posted during setup before the first click looks for its
        // text.
        ShadowLooper.idleMainLooper();
        click(main, "选择提醒应用");
        settle();
    }

    /** Lets the catalog worker finish and its result land on the main thread. */
    private void settle() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so a result posted from the worker can replace the loading text. The assertNull
        // then fails the test if loading never ended.
        for (int i = 0; i < 500 && find(main, "正在读取应用") != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNull(find(main, "正在读取应用"));
    }

    private GridView grid() {
        return find(main.getWindow().getDecorView(), GridView.class);
    }

    /** The names of the tiles on screen, in order. */
    private String tiles() {
        GridView grid = grid();
        // With no grid on screen the result is "", the same as a grid with no children, which is
        // what the no-match case compares against.
        if (grid == null) return "";
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.append(i > 0 ? "," : "").append(name(grid.getChildAt(i)));
        return names.toString();
    }

    /** The tile's name, as TalkBack reads it first. */
    private static String name(View cell) {
        // Descriptions read like "name，more", split on the full-width comma, so a name containing
        // that comma would be cut short here.
        return cell.getContentDescription().toString().split("，")[0];
    }

    private void tap(String name) {
        GridView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name(cell).equals(name)) {
                // getChildAt counts only the laid-out cells, so the first visible position is
                // added to get the adapter position. That position is passed as the id too.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(cell, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private void search(String text) {
        find(main.getWindow().getDecorView(), EditText.class).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private Set<String> targets() {
        // An empty set when nothing has been stored yet, so a test can compare against an empty
        // set rather than null.
        return prefs.getStringSet("targets", Set.of());
    }

    @Test
    public void checkAppsThroughFoldersFilterAndSearch() throws InterruptedException {
        // The top level shows folders, not apps, in this fixed order.
        assertEquals("社交社区,游戏,地图出行,其他应用", tiles());
        tap("游戏");
        assertNotNull(find(main, "游戏"));
        assertEquals("Game", tiles());
        tap("Game");
        // Checking one app writes its package to the set and its label under its own key in the
        // same step.
        assertEquals(Set.of("com.example.game"), targets());
        assertEquals("Game", prefs.getString("targetName.com.example.game", null));
        click(main, "‹");
        // The "‹" button goes back from a folder to the folder tiles.
        assertEquals("社交社区,游戏,地图出行,其他应用", tiles());
        assertNotNull(find(main, "1 / 1 已选"));
        assertNotNull(find(main, "已勾选 1 个"));

        Switch selectedOnly = (Switch) find(main, "只看已勾选");
        selectedOnly.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main, "已勾选的应用"));
        assertEquals("Game", tiles());
        selectedOnly.performClick();
        ShadowLooper.idleMainLooper();

        // Searching from the folder level looks across all folders, and a matching app is shown as
        // its own tile.
        search("maps");
        assertEquals("Maps", tiles());
        tap("Maps");
        // Back clears the search first and stays in the picker.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("社交社区,游戏,地图出行,其他应用", tiles());
        click(main, "完成");
        assertNotNull(find(main, "管理提醒应用"));
        // Maps was checked through the search, so the count is two.
        assertNotNull(find(main, "已选 2 个"));

        // Unchecking from the folder drops the app and its stored name.
        click(main, "管理提醒应用");
        // Reopening the picker loads the catalog again, so the test has to wait once more.
        settle();
        tap("游戏");
        tap("Game");
        assertEquals(Set.of("com.example.maps"), targets());
        // The label key is removed, not just the package from the set.
        assertFalse(prefs.contains("targetName.com.example.game"));
    }

    @Test
    public void searchMatchesNormalisedWordsInNamePackageAndFolder() {
        // Full-width letters and the ideographic space fold to plain lowercase.
        search("　ＭＡＰＳ　");
        assertEquals("Maps", tiles());
        // The result count is shown alongside the tiles.
        assertNotNull(find(main, "1 个应用"));
        search("com.example");
        // 微信's package does not contain "com.example", so only the other three match.
        assertEquals("Game,Maps,Notes", tiles());
        // Every word must match; the folder name counts, and folders.txt decides it.
        search("example 游戏");
        assertEquals("Game", tiles());
        search("社交");
        assertEquals("微信", tiles());
        search("maps game");
        // Each word matches some app, but none matches both, so the grid is empty and the
        // empty-result text shows.
        assertEquals("", tiles());
        assertNotNull(find(main, "没有匹配的应用"));
        search("");
        tap("其他应用");
        search("example");
        // Inside the opened 其他应用 folder the search is confined to that folder. So only Notes
        // matches, although Game and Maps also carry "example".
        assertEquals("Notes", tiles());
    }

    @Test
    public void checkedAppWithoutLauncherEntryStaysListedUntilUnchecked() throws InterruptedException {
        // com.gone.app is not in the launcher; its only trace is this stored label.
        prefs.edit().putStringSet("targets", Set.of("com.gone.app", "com.example.maps"))
                .putString("targetName.com.gone.app", "旧应用").commit();
        // Leaving and reopening the picker makes it read the preferences written after setup.
        click(main, "完成");
        click(main, "管理提醒应用");
        settle();
        assertNotNull(find(main, "已勾选 2 个 · 1 个暂无桌面入口"));
        search("app");
        // "app" matches only the missing app's package, and it is shown under its stored label.
        assertEquals("旧应用", tiles());
        search("");
        ((Switch) find(main, "只看已勾选")).performClick();
        ShadowLooper.idleMainLooper();
        // With the filter on, the checked app that has no launcher entry is listed too.
        assertEquals("旧应用,Maps", tiles());
        tap("旧应用");
        tap("Maps");
        assertTrue(targets().isEmpty());
        // Unchecking the last app leaves the filtered view empty, and its empty-state text
        // replaces the grid.
        assertNotNull(find(main, "还没有勾选应用"));
        // Back leaves the filter, then the picker.
        main.onBackPressed();
        assertNotNull(find(main, "已勾选 0 个"));
        main.onBackPressed();
        assertNotNull(find(main, "选择提醒应用"));
        // The second back leaves the picker for the home screen.
        assertNotNull(find(main, "今日停顿"));
    }
}
