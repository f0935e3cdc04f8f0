/*
 * Builds and runs an app picker where the user ticks launchable apps into a "targets" set kept in
 * the host's preferences. A single background worker reads an asset of folder rules, plus the
 * launcher and home activities, into a Catalog. It then posts the result to the main thread, where
 * refresh() fills the Tiles adapter with either folder names (home level) or App entries filtered
 * by folder, search words and the selected-only switch. Each Cell binds either as an app tile or
 * as a four-icon folder mosaic, with icons drawn on a two-thread pool into a byte-bounded
 * LruCache. show() must run before refresh(), since refresh() uses the views show() creates;
 * onResume, save/restore and dispose carry the query, scroll position and loading state across
 * lifecycle changes.
 */
package studio.selderia.pause;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class Folders {
    /**
     * Used both as the group of apps without a launcher entry and as the detail and accessibility
     * text on their tiles.
     */
    private static final String NO_LAUNCHER = "暂无桌面入口";
    /**
     * One static thread for all instances, so catalog reads run one at a time in submission order.
     */
    private static final ExecutorService CATALOG_WORKER =
            Executors.newSingleThreadExecutor();
    /**
     * Two static threads shared by all instances for drawing icons off the main thread.
     */
    private static final ExecutorService ICON_WORKERS =
            Executors.newFixedThreadPool(2);
    private final Main main;
    private final Ui u;
    private final PackageManager pm;
    private TextView title, empty, summary;
    private EditText search;
    private GridView grid;
    private Button back, clear;
    private Tiles adapter;
    /**
     * folder null means the home level that lists folders; query holds the raw search text and is
     * normalized only when filtering.
     */
    private String query = "", folder;
    /**
     * First visible position at the home level, recorded when a folder is opened and used again
     * when returning home.
     */
    private int savedPosition;
    /**
     * Position to scroll to after the next refresh; currentPosition also returns it while no grid
     * or catalog exists.
     */
    private int restoredPosition;
    private boolean readFailed;
    /**
     * Set when a newer load is needed because the selection changed or the screen resumed while a
     * read was running; handled when that read's result arrives.
     */
    private boolean reloadPending;
    /**
     * Volatile because the catalog and icon workers read it off the main thread.
     */
    private volatile boolean disposed;
    /**
     * Non-null from submission until the result is handled on the main thread; this keeps at most
     * one read in flight.
     */
    private Future<?> loading;
    private final Handler uiThread = new Handler(Looper.getMainLooper());
    // Icon bitmaps, limited to 6 MiB in total.
    private final LruCache<String, Bitmap> icons =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                @Override
                protected int sizeOf(String packageName, Bitmap bitmap) {
                    // Size is counted in bytes, so the cap is pixel memory: a 144×144 ARGB_8888
                    // icon takes 82,944 bytes, so about 75 of them fit in 6,291,456.
                    return bitmap.getAllocationByteCount();
                }
            };
    /**
     * Null until a read succeeds, and set back to null when a later read fails, because the result
     * replaces it whole.
     */
    private Catalog catalog;

    Folders(Main main) {
        this.main = main;
        this.u = main.u;
        this.pm = main.getPackageManager();
    }

    /**
     * For example, "com.example.app" maps to "targetName.com.example.app".
     */
    static String nameKey(String packageName) {
        return "targetName." + packageName;
    }

    /**
     * Runs on the catalog worker. Each asset line is a group name followed by package names, all
     * separated by single spaces. Returns null when the thread is interrupted, which is how
     * dispose's cancel stops it.
     */
    private Catalog readCatalog(Set<String> selected) throws IOException {
        Catalog result = new Catalog();
        Map<String, String> rules = new HashMap<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(main.getAssets().open("folders.txt"),
                        StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split(" ");
                // Asset groups enter the LinkedHashMap first, so they keep file order ahead of any
                // category group; a package listed on two lines keeps the later group.
                result.groups.put(fields[0], new ArrayList<>());
                for (int i = 1; i < fields.length; i++) {
                    rules.put(fields[i], fields[0]);
                }
            }
        }

        // The picker's own package, system Settings and every home app are never offered.
        Set<String> excluded = new HashSet<>(Arrays.asList(
                main.getPackageName(), "com.android.settings"));
        for (ResolveInfo home : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME), 0)) {
            excluded.add(home.activityInfo.packageName);
        }

        List<ResolveInfo> launcherItems = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER), 0);
        List<App> candidates = new ArrayList<>(launcherItems.size());
        for (ResolveInfo item : launcherItems) {
            String pkg = item.activityInfo.packageName;
            // Checked on each item so a cancelled read stops early instead of loading every label.
            if (Thread.currentThread().isInterrupted()) return null;
            if (excluded.contains(pkg)) continue;
            // An asset rule wins over the system category of the app.
            String group = rules.getOrDefault(pkg,
                    category(item.activityInfo.applicationInfo.category));
            candidates.add(new App(item, pkg, item.loadLabel(pm).toString(),
                    group));
        }

        // Locale-aware order by label, with ties broken by package, so the list order is stable
        // across reads.
        Collator collator = Collator.getInstance();
        Comparator<App> order = Comparator.comparing(
                (App app) -> app.name, collator).thenComparing(app -> app.pkg);
        candidates.sort(order);

        // An app with several launcher activities appears once, under whichever activity sorts
        // first.
        Set<String> seen = new HashSet<>();
        for (App app : candidates) {
            if (!seen.add(app.pkg)) continue;
            result.apps.add(app);
            // Groups not named in the asset, such as category folders, are added after the asset
            // groups in first-seen order.
            result.groups.computeIfAbsent(app.group, key -> new ArrayList<>())
                    .add(app);
        }

        // Include previously selected apps that are not launchable or are not
        // installed, so they can still be cleared.
        result.unavailable.addAll(selected);
        result.unavailable.removeAll(seen);
        List<App> missing = new ArrayList<>(result.unavailable.size());
        for (String pkg : result.unavailable) {
            if (Thread.currentThread().isInterrupted()) return null;
            // Falls back to the stored label, then to the package name itself.
            String name = main.prefs.getString(nameKey(pkg), pkg);
            try {
                // MATCH_DISABLED_COMPONENTS lets a disabled app still supply its label; an
                // uninstalled one throws and keeps the fallback.
                ApplicationInfo app = pm.getApplicationInfo(pkg,
                        PackageManager.MATCH_DISABLED_COMPONENTS);
                String label = pm.getApplicationLabel(app).toString();
                // A label equal to the package name is treated as no label.
                if (!label.isEmpty() && !pkg.equals(label)) {
                    name = label;
                }
            } catch (PackageManager.NameNotFoundException
                     | SecurityException ignored) {
            }
            // A null info marks the entry unavailable; these entries go only into the flat list,
            // never into groups, so folders never show them.
            missing.add(new App(null, pkg, name, NO_LAUNCHER));
        }
        missing.sort(order);
        // Prepended, in their own sorted order, so they lead the flat list.
        result.apps.addAll(0, missing);
        return result;
    }

    /**
     * The first call builds the page; a call during a read asks for a fresh read afterwards;
     * otherwise the catalog is reread to pick up installs and removals.
     */
    void onResume(String currentFolder) {
        if (grid == null) {
            show(currentFolder);
        } else if (loading != null) {
            reloadPending = true;
        } else {
            loadCatalog();
        }
    }

    private void loadCatalog() {
        if (loading != null || disposed) return;
        readFailed = false;
        // A copy, so the worker sees the selection as it was at submission.
        Set<String> selected = new HashSet<>(main.targets());
        loading = CATALOG_WORKER.submit(() -> {
            Catalog loaded;
            try {
                loaded = readCatalog(selected);
            } catch (IOException | RuntimeException e) {
                Log.w("Folders", "Could not read launcher apps", e);
                loaded = null;
            }
            final Catalog result = loaded;
            uiThread.post(() -> {
                // After dispose the result is dropped and loading stays set, so no further read
                // starts.
                if (disposed) return;
                loading = null;
                // The stale result is discarded and the current catalog stays on screen until the
                // newer read lands.
                if (reloadPending) {
                    reloadPending = false;
                    loadCatalog();
                    return;
                }
                // Taken before the swap, because currentPosition reports the grid's position only
                // while a catalog exists.
                int position = currentPosition();
                catalog = result;
                readFailed = catalog == null;
                if (catalog != null) rememberSelectedNames(catalog);
                restoredPosition = position;
                refresh(false);
                restorePosition();
            });
        });
    }

    // Persist selected app labels so they remain visible after an uninstall.
    private void rememberSelectedNames(Catalog catalog) {
        Set<String> selected = main.targets();
        SharedPreferences.Editor edits = null;
        for (App app : catalog.apps) {
            if (!selected.contains(app.pkg) || app.name.equals(app.pkg)
                    || app.name.equals(
                    main.prefs.getString(nameKey(app.pkg), null))) {
                continue;
            }
            if (edits == null) edits = main.prefs.edit();
            edits.putString(nameKey(app.pkg), app.name);
        }
        if (edits != null) edits.apply();
    }

    /**
     * cancel(true) interrupts the worker, which readCatalog polls; icon tasks and posted results
     * check disposed instead.
     */
    void dispose() {
        disposed = true;
        if (loading != null) loading.cancel(true);
    }

    /**
     * Any code not listed, including undefined, falls into one catch-all folder.
     */
    private String category(int code) {
        switch (code) {
            case ApplicationInfo.CATEGORY_GAME:
                return "游戏";
            case ApplicationInfo.CATEGORY_AUDIO:
                return "音乐音频";
            case ApplicationInfo.CATEGORY_VIDEO:
                return "娱乐视频";
            case ApplicationInfo.CATEGORY_IMAGE:
                return "摄影影像";
            case ApplicationInfo.CATEGORY_SOCIAL:
                return "社交社区";
            case ApplicationInfo.CATEGORY_NEWS:
                return "阅读学习";
            case ApplicationInfo.CATEGORY_MAPS:
                return "地图出行";
            case ApplicationInfo.CATEGORY_PRODUCTIVITY:
                return "办公协作";
            default:
                return "其他应用";
        }
    }

    /**
     * NFKC folds full-width and compatibility forms, so full-width "ＡＢ" becomes "ab"; keywords and
     * search terms both pass through here, so they compare alike.
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).trim()
                .toLowerCase(Locale.ROOT);
    }

    void save(Bundle out) {
        out.putString("pickerQuery", query);
        out.putInt("pickerFolderPosition", savedPosition);
        out.putInt("pickerPosition", currentPosition());
    }

    /**
     * Called before show(); setting folder here makes show() treat it as the same folder, so the
     * restored query and position are kept.
     */
    void restore(Bundle saved, String currentFolder) {
        folder = currentFolder;
        query = saved.getString("pickerQuery", "");
        savedPosition = saved.getInt("pickerFolderPosition");
        restoredPosition = saved.getInt("pickerPosition");
    }

    /**
     * Rebuilds the whole page. Position: same folder keeps the current one, going home uses
     * savedPosition, and entering another folder starts at 0. A folder change also clears the
     * query.
     */
    void show(String currentFolder) {
        boolean sameFolder = Objects.equals(folder, currentFolder);
        int position = sameFolder ? currentPosition()
                : currentFolder == null ? savedPosition : 0;
        if (!sameFolder) query = "";
        folder = currentFolder;

        LinearLayout page = u.column();
        page.setBackgroundColor(u.canvas);
        u.pad(page, 16, 8);
        page.setFocusableInTouchMode(true);

        LinearLayout header = new LinearLayout(main);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header);
        back = u.button("‹", false,
                () -> main.openFolder(null));
        back.setContentDescription("返回所有文件夹");
        back.setMinWidth(0);
        back.setMinimumWidth(0);
        u.pad(back, 0, 0);
        header.addView(back, new LinearLayout.LayoutParams(
                u.dp(48), u.dp(48)));
        title = u.label("", 22, u.ink);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button done = u.button("完成", true, main::closePicker);
        done.setMinWidth(u.dp(64));
        u.pad(done, 12, 0);
        header.addView(done, new LinearLayout.LayoutParams(-2, -2));

        u.gap(page, 12);
        LinearLayout searchBar = new LinearLayout(main);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(u.shape(u.surfaceColor, 14));
        page.addView(searchBar);
        search = new EditText(main);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTextColor(u.ink);
        search.setHintTextColor(u.secondaryInk);
        search.setBackgroundColor(Color.TRANSPARENT);
        u.pad(search, 14, 0);
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setMinHeight(u.dp(48));
        // The text watcher is attached later, so restoring the query here triggers no refresh.
        search.setText(query);
        search.setSelection(query.length());
        searchBar.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        clear = u.button("×", false, () -> {
            clearSearch();
            search.requestFocus();
        });
        clear.setContentDescription("清除搜索");
        clear.setMinWidth(0);
        u.pad(clear, 0, 0);
        clear.setBackgroundColor(Color.TRANSPARENT);
        searchBar.addView(clear, u.dp(48), u.dp(48));

        // Filtering already runs on each keystroke, so the search key only dismisses the keyboard.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            return true;
        });

        LinearLayout filters = new LinearLayout(main);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(filters);
        summary = u.label("", 13, u.secondaryInk);
        filters.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
        Switch filter = new Switch(main);
        filter.setText("只看已勾选");
        filter.setTextSize(14);
        filter.setTextColor(u.ink);
        filter.setSwitchPadding(u.dp(6));
        // The switch state lives on main, so it survives page rebuilds.
        filter.setChecked(main.selectedOnly);
        filter.setMinHeight(u.dp(48));
        filters.addView(filter);

        grid = new GridView(main);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(u.dp(86));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setVerticalSpacing(u.dp(8));
        grid.setHorizontalSpacing(u.dp(4));
        grid.setClipToPadding(false);
        adapter = new Tiles();
        grid.setAdapter(adapter);
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        empty = u.label("", 16, u.secondaryInk);
        empty.setGravity(Gravity.CENTER);
        page.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1));

        grid.setOnItemClickListener((list, view, index, id) -> {
            // String items are folder names and open that folder; all other items are App entries
            // and toggle selection.
            Object item = adapter.getItem(index);
            if (item instanceof String) {
                // Records the home scroll position so returning home lands there.
                savedPosition = grid.getFirstVisiblePosition();
                hideKeyboard();
                main.openFolder((String) item);
            } else {
                App app = (App) item;
                // The selection is edited as a copy and written back whole, together with the
                // label change, in one apply.
                Set<String> updated = new HashSet<>(main.targets());
                SharedPreferences.Editor edit = main.prefs.edit();
                if (updated.remove(app.pkg)) {
                    edit.remove(nameKey(app.pkg));
                } else {
                    updated.add(app.pkg);
                    edit.putString(nameKey(app.pkg), app.name);
                    // The running load used the old selection; load again
                    // once it finishes.
                    if (loading != null) reloadPending = true;
                }
                edit.putStringSet("targets", updated).apply();
                // A full refresh is needed when the list itself may change: the selected-only view
                // hides unticked apps, and unavailable apps show only while selected. Otherwise
                // only the tapped cell is rebound, keeping the scroll position.
                if (main.selectedOnly || app.info == null) {
                    refresh(false);
                } else {
                    adapter.selected = updated;
                    ((Cell) view).bindApp(app, updated.contains(app.pkg));
                }
            }
        });
        filter.setOnCheckedChangeListener((button, checked) -> {
            main.selectedOnly = checked;
            refresh(true);
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke refilters and scrolls back to the top.
                query = s.toString();
                refresh(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        main.setContentView(page);
        restoredPosition = position;
        refresh(false);
        restorePosition();
        // The first show starts a read; after a failure it waits for the user to tap retry.
        if (catalog == null && !readFailed) loadCatalog();
    }

    private int currentPosition() {
        return grid == null || catalog == null
                ? restoredPosition : grid.getFirstVisiblePosition();
    }

    private void restorePosition() {
        // Zero or an empty list leaves the scroll alone; otherwise the position is clamped, so 30
        // with 12 items selects item 11.
        if (restoredPosition <= 0 || adapter.getCount() <= 0) return;
        grid.setSelection(Math.min(restoredPosition, adapter.getCount() - 1));
    }

    boolean clearSearch() {
        if (query.isEmpty()) return false;
        search.setText("");
        return true;
    }

    private void hideKeyboard() {
        main.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }

    /**
     * Selected-only overrides the folder; a folder missing from a loaded catalog falls back to the
     * flat list. Home means no folder, no search term and no selected-only mode.
     */
    private void refresh(boolean resetPosition) {
        Set<String> selected = main.targets();
        boolean inside = folder != null
                && (catalog == null || catalog.groups.containsKey(folder))
                && !main.selectedOnly;
        String term = normalize(query);
        // For example, at the home level typing "cam" leaves home and shows a flat list of all
        // apps matching "cam".
        boolean home = !inside && term.isEmpty() && !main.selectedOnly;
        back.setVisibility(inside ? View.VISIBLE : View.GONE);
        u.pad(title, inside ? 8 : 0, 0);
        title.setText(main.selectedOnly ? "已勾选的应用"
                : inside ? folder : "选择提醒应用");
        search.setHint(inside ? "搜索此文件夹" : main.selectedOnly
                ? "搜索已勾选的应用" : "搜索应用、包名或分类");
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.items.clear();
        if (resetPosition) restoredPosition = 0;

        // Without a catalog, the empty label shows either loading or a failed read that can be
        // retried.
        if (catalog == null) {
            summary.setText((home || main.selectedOnly && term.isEmpty())
                    ? "已勾选 " + selected.size() + " 个" : "");
            empty.setText(readFailed ? "读取应用失败，点此重试" : "正在读取应用…");
            // Retry starts the read, which clears readFailed, then refreshes to swap the error for
            // the loading text.
            empty.setOnClickListener(readFailed ? view -> {
                loadCatalog();
                refresh(false);
            } : null);
            empty.setClickable(readFailed);
            empty.setFocusable(readFailed);
            empty.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
            return;
        }

        if (home) {
            // Groups with no installed members, including asset groups, are left out.
            for (Map.Entry<String, List<App>> group : catalog.groups.entrySet()) {
                if (!group.getValue().isEmpty()) {
                    adapter.items.add(group.getKey());
                }
            }
        } else {
            // Words are matched as substrings and all must match: "cam tool" keeps only apps whose
            // keywords contain both "cam" and "tool".
            String[] words = term.isEmpty() ? new String[0] : term.split("\\s+");
            List<App> source = inside ? catalog.groups.get(folder) : catalog.apps;
            for (App app : source) {
                // Unavailable apps show only while selected; in selected-only mode every
                // unselected app is skipped.
                if ((main.selectedOnly || app.info == null)
                        && !selected.contains(app.pkg)) {
                    continue;
                }
                boolean matches = true;
                for (String word : words) {
                    if (!app.keywords.contains(word)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) adapter.items.add(app);
            }
        }

        adapter.selected = selected;
        if (home) {
            int unavailable = 0;
            // Counts only unavailable packages that are still selected.
            for (String pkg : catalog.unavailable) {
                if (selected.contains(pkg)) unavailable++;
            }
            summary.setText("已勾选 " + selected.size() + " 个"
                    + (unavailable == 0 ? ""
                    : " · " + unavailable + " 个暂无桌面入口"));
        } else {
            summary.setText(adapter.getCount() + " 个应用");
        }
        boolean none = adapter.items.isEmpty();
        empty.setText(!term.isEmpty() ? "没有匹配的应用"
                : main.selectedOnly ? "还没有勾选应用" : "没有可选应用");
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        grid.setVisibility(none ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        if (resetPosition) grid.setSelection(0);
    }

    private void loadIcon(ImageView target, App app) {
        // The tag records which app the view shows; a recycled view rebound elsewhere gets a new
        // tag, so a late icon is dropped at the check below. A cache miss sets null, clearing any
        // previous app's image.
        target.setTag(app.pkg);
        Bitmap cached = icons.get(app.pkg);
        target.setImageBitmap(cached);
        if (cached != null) return;
        int size = u.dp(48);
        ICON_WORKERS.execute(() -> {
            if (disposed) return;
            // Checked again because another task may have drawn the same icon meanwhile.
            Bitmap image = icons.get(app.pkg);
            if (image == null) {
                // Only reached for apps with info, since unavailable apps get a stock icon and are
                // kept out of folder groups.
                Drawable icon = app.info.loadIcon(pm);
                if (icon == null) return;
                // Drawn at a fixed 48dp square regardless of the drawable's own size.
                image = Bitmap.createBitmap(size, size,
                        Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, size, size);
                icon.draw(new Canvas(image));
                icons.put(app.pkg, image);
            }
            Bitmap loaded = image;
            uiThread.post(() -> {
                if (!disposed && app.pkg.equals(target.getTag())) {
                    target.setImageBitmap(loaded);
                }
            });
        });
    }

    /**
     * A null info means a selected app with no launcher entry. keywords joins label, package and
     * group, normalized, for search.
     */
    private static final class App {
        final ResolveInfo info;
        final String pkg, name, group, keywords;

        App(ResolveInfo info, String pkg, String name, String group) {
            this.info = info;
            this.pkg = pkg;
            this.name = name;
            this.group = group;
            keywords = normalize(name + " " + pkg + " " + group);
        }
    }

    /**
     * groups holds launchable apps per folder; apps is the flat list with unavailable entries
     * first; unavailable holds the selected packages missing a launcher entry.
     */
    private static final class Catalog {
        final Map<String, List<App>> groups = new LinkedHashMap<>();
        final List<App> apps = new ArrayList<>();
        final Set<String> unavailable = new HashSet<>();
    }

    private final class Tiles extends BaseAdapter {
        /**
         * Mixes String folder names and App entries, depending on the mode refresh chose.
         */
        final List<Object> items = new ArrayList<>();
        /**
         * Replaced by refresh or the click handler with the selection used to draw badges.
         */
        Set<String> selected = Collections.emptySet();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View reused, ViewGroup parent) {
            // Reused cells keep state from their last bind, so both bind methods reset every part
            // they show.
            Cell cell = reused == null ? new Cell() : (Cell) reused;
            Object item = getItem(position);
            if (item instanceof App) {
                cell.bindApp((App) item, selected.contains(((App) item).pkg));
            } else {
                cell.bindFolder((String) item, selected);
            }
            return cell;
        }
    }

    private final class Cell extends LinearLayout {
        final FrameLayout picture;
        final ImageView avatar;
        final GridLayout mosaic;
        final TextView name, detail, badge;
        boolean appCell, checked;

        /**
         * A 62dp picture frame stacks the single avatar, a 2×2 mosaic and a check badge in the
         * bottom end corner; name and detail sit below.
         */
        Cell() {
            super(main);
            setOrientation(VERTICAL);
            setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            u.pad(this, 2, 6);

            picture = new FrameLayout(main);
            addView(picture, u.dp(62), u.dp(62));
            avatar = new ImageView(main);
            picture.addView(avatar, new FrameLayout.LayoutParams(
                    u.dp(48), u.dp(48), Gravity.CENTER));

            mosaic = new GridLayout(main);
            mosaic.setColumnCount(2);
            u.pad(mosaic, 6, 6);
            mosaic.setBackground(u.shape(u.soft, 14));
            picture.addView(mosaic, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Four thumbnails, filled by bindFolder from the first four members of a folder.
            for (int i = 0; i < 4; i++) {
                mosaic.addView(new ImageView(main), u.dp(25), u.dp(25));
            }

            badge = u.label("✓", 13, main.getColor(R.color.on_highlight));
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(u.shape(u.highlight, 16));
            picture.addView(badge, new FrameLayout.LayoutParams(
                    u.dp(22), u.dp(22), Gravity.BOTTOM | Gravity.END));

            name = u.label("", 14, u.ink);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name);
            detail = u.label("", 12, u.secondaryInk);
            detail.setGravity(Gravity.CENTER);
            addView(detail);

            // TalkBack gets one explicit checkbox/button node for the cell.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setImportantForAccessibility(
                        IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }

        void bindApp(App app, boolean selected) {
            appCell = true;
            checked = selected;
            mosaic.setVisibility(GONE);
            avatar.setVisibility(VISIBLE);
            if (app.info == null) {
                // Clearing the tag stops a pending icon for the previous app from replacing the
                // stock icon.
                avatar.setTag(null);
                avatar.setImageResource(android.R.drawable.sym_def_app_icon);
                detail.setText(NO_LAUNCHER);
                detail.setVisibility(VISIBLE);
                setContentDescription(app.name + "，" + NO_LAUNCHER
                        + "，点按取消勾选");
            } else {
                loadIcon(avatar, app);
                detail.setVisibility(GONE);
                setContentDescription(app.name);
            }
            badge.setVisibility(selected ? VISIBLE : GONE);
            setBackground(selected ? u.shape(u.soft, 14) : null);
            // Two minimum lines keep app tiles the same height whatever the label length.
            name.setMinLines(2);
            name.setText(app.name);
        }

        void bindFolder(String group, Set<String> selected) {
            appCell = false;
            checked = false;
            badge.setVisibility(GONE);
            avatar.setVisibility(GONE);
            mosaic.setVisibility(VISIBLE);
            setBackground(null);
            // Members are in sorted order, so the mosaic shows the first four by label.
            List<App> members = catalog.groups.get(group);
            for (int i = 0; i < 4; i++) {
                ImageView thumb = (ImageView) mosaic.getChildAt(i);
                if (i < members.size()) loadIcon(thumb, members.get(i));
                else {
                    thumb.setTag(null);
                    thumb.setImageDrawable(null);
                }
            }
            int count = 0;
            for (App app : members) {
                if (selected.contains(app.pkg)) count++;
            }
            name.setMinLines(1);
            name.setText(group);
            detail.setVisibility(VISIBLE);
            // With 3 of 10 selected the detail shows the "3 / 10" form; with none selected it
            // shows only the total.
            detail.setText(count == 0 ? members.size() + " 个"
                    : count + " / " + members.size() + " 已选");
            setContentDescription(group + "，" + members.size()
                    + " 个应用，已勾选 " + count + " 个");
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName((appCell ? CheckBox.class : Button.class).getName());
            info.setCheckable(appCell);
            info.setChecked(checked);
        }
    }
}
