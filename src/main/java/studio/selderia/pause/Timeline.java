/*
 * Shows app usage statistics for a chosen day, week or month in three modes: a chronological
 * timeline of usage entries, a per-app ranking, and counts of pause decisions. Most state changes
 * go through render, which bumps the generation counter and rebuilds the whole view tree. In the
 * usage modes it then reads each day of the period from HistoryArchive on its worker thread, and
 * display turns those rows into a metric, chart buckets and a list adapter. Pause mode instead
 * builds its page from the pause preferences and loads insights in the background. Background work
 * captures the generation it started under and drops its result once the counter has moved on,
 * while selection state (day, period, mode, filter, drilled-in app, scroll and chart positions)
 * lives in fields and round-trips through the saved-instance Bundle.
 */
package studio.selderia.pause;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

public class Timeline extends Activity {
    /**
     * MD formats month and day for axis ends, day headers and chart captions; TIME formats entry
     * clocks; MONTH titles a month period.
     */
    private static final DateTimeFormatter MD = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA), TIME = DateTimeFormatter.ofPattern("HH:mm"),
            MONTH = DateTimeFormatter.ofPattern("yyyy年M月");
    private Ui u;
    private ListView list;
    /**
     * Package-to-label cache filled lazily by name() and in bulk by rankLabelsReady; render clears
     * it whenever it discards rows.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Generation for which a background label lookup is in flight, or -1 when none; while it
     * matches generation the ranking shows only its placeholder adapter, so
     * rememberReadingPosition refuses to capture scroll from it.
     */
    private int rankLabelsGeneration = -1;
    /**
     * Cached launcher-label query; onStop drops it so a later visit queries again, and
     * launcherLabels() rebuilds it if it failed.
     */
    private CompletableFuture<Map<String, String>> launcherLabels;
    /**
     * Selected packages; an empty set means every app counts.
     */
    private final Set<String> filter = new HashSet<>();
    /**
     * Anchor date of the shown period; first() derives the period start from it.
     */
    private LocalDate day;
    /**
     * Bumped on the UI thread by render, onNewIntent and onDestroy; each background task captures
     * the value it started under and drops its result once they differ, hence volatile for the
     * worker-thread reads.
     */
    private volatile int generation;
    /**
     * Every entry of the period, unfiltered; filter and detailPackage are applied only in display,
     * so changing either needs no reread.
     */
    private List<DayHistory.Entry> rows = Collections.emptyList();
    /**
     * True once rows hold the current period; render(true) and mode switches reuse them instead of
     * reading again.
     */
    private boolean loaded;
    private TextView summary, metric, filterButton, chartTitle, axisLeft, axisRight;
    private LinearLayout distribution, modes;
    private UsageBars chart;
    private PauseHistory decisions;
    /**
     * Starts (ShortRun.firstStart) of the short-record runs the user has unfolded.
     */
    private final Set<Long> expandedRuns = new HashSet<>();
    private Period period = Period.DAY;
    /**
     * While true, a calendar rollover moves day to the new today; picking an earlier date clears
     * it so browsing the past stays put.
     */
    private boolean followToday = true;
    /**
     * Zone the rows were read under; render rereads whenever the system zone differs.
     */
    private ZoneId renderedZone;
    private final BroadcastReceiver calendarChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A rollover while following today jumps to today with fresh scroll and chart state;
            // otherwise a zone change outside pause mode keeps the reading position but rereads,
            // since render(false) discards rows read under the old zone.
            if (updateCurrentDate()) {
                show();
            } else if (renderedZone != null && mode != Mode.PAUSES && !ZoneId.systemDefault().equals(renderedZone)) {
                rememberReadingPosition();
                render(false);
            }
            // Runs for every date, time or zone broadcast, after the view update.
            HistoryArchive.catchUp(Timeline.this);
        }
    };
    /**
     * App the page is narrowed to, or null. The ranking sets it when an app is tapped and Back
     * clears it; pause mode gets it from a pausePackage extra in a separate instance.
     */
    private String detailPackage;
    /**
     * List scroll of the ranking captured when drilling into an app, restored by onBackPressed.
     */
    private int rankPosition, rankOffset = 0;
    private Mode mode = Mode.TIMELINE;
    /**
     * Apps named by the latest insights summary, offered to the filter chooser in pause mode.
     */
    private Set<String> insightPackages = Collections.emptySet();
    /**
     * Chart bar selected in the ranking at drill-in, handed back to chartBucket on Back.
     */
    private int rankBucket = -1;
    /**
     * Scroll to apply after the next adapter is set; -1 means none, and restoreReadingPosition
     * consumes it once.
     */
    private int readingPosition = -1, readingOffset;
    /**
     * Selected chart bar; -1, or an index past the current bucket count, falls back to the peak.
     */
    private int chartBucket = -1;

    /**
     * Only sets state; the UI is built by render in onResume. Saved state takes precedence, then a
     * report_date intent, then a pausePackage extra; with none of these the view opens on today's
     * timeline.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        u = new Ui(this);
        day = LocalDate.now();
        if (saved != null) {
            day = LocalDate.parse(saved.getString("day"));
            period = Period.valueOf(saved.getString("period"));
            // A bundle without the flag follows today only if the saved day is today.
            followToday = saved.getBoolean("followToday", day.equals(LocalDate.now()));
            detailPackage = saved.getString("detailPackage");
            rankPosition = saved.getInt("rankPosition");
            rankOffset = saved.getInt("rankOffset");
            rankBucket = saved.getInt("rankBucket", -1);
            readingPosition = saved.getInt("readingPosition", -1);
            readingOffset = saved.getInt("readingOffset");
            chartBucket = saved.getInt("chartBucket", -1);
            long[] expanded = saved.getLongArray("expanded");
            if (expanded != null) for (long start : expanded) expandedRuns.add(start);
            mode = Mode.valueOf(saved.getString("mode", Mode.TIMELINE.name()));
            filter.addAll(saved.getStringArrayList("filter"));
        } else if (!openReport(getIntent())) {
            // A pausePackage extra opens a pause page for one app, scoped through the filter to
            // that package, for the period and day the caller was showing.
            if (getIntent().hasExtra("pausePackage")) {
                Intent intent = getIntent();
                detailPackage = intent.getStringExtra("pausePackage");
                day = LocalDate.ofEpochDay(intent.getLongExtra("day", day.toEpochDay()));
                period = Period.valueOf(intent.getStringExtra("period"));
                followToday = intent.getBooleanExtra("followToday", true);
                mode = Mode.PAUSES;
                filter.add(detailPackage);
            }
        }
    }

    /**
     * Returns false when the extra is absent or not an ISO date, leaving other setup to the
     * caller. Otherwise forces a single-day, unfiltered app ranking; a date after today is clamped
     * to today, and followToday is cleared so rollovers leave the report day in place.
     */
    private boolean openReport(Intent intent) {
        String value = intent.getStringExtra("report_date");
        if (value == null) return false;
        LocalDate reportDay;
        try {
            reportDay = LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            return false;
        }
        LocalDate today = LocalDate.now();
        day = reportDay.isAfter(today) ? today : reportDay;
        followToday = false;
        period = Period.DAY;
        mode = Mode.APPS;
        detailPackage = null;
        filter.clear();
        resetReadingPosition();
        return true;
    }

    /**
     * Only report intents change anything. Bumping generation cancels reads still in flight,
     * nulling list keeps a later rememberReadingPosition from capturing the old page, and open
     * dialogs tied to the previous state are dismissed; the render in onResume then draws the
     * report.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!openReport(intent)) return;
        generation++;
        list = null;
        for (Fragment fragment : getFragmentManager().getFragments()) if (fragment instanceof DialogFragment) ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Captures scroll before writing so the restored page reopens at the same row.
        rememberReadingPosition();
        super.onSaveInstanceState(out);
        out.putString("day", day.toString());
        out.putString("period", period.name());
        out.putBoolean("followToday", followToday);
        out.putString("detailPackage", detailPackage);
        out.putInt("rankPosition", rankPosition);
        out.putInt("rankOffset", rankOffset);
        out.putInt("rankBucket", rankBucket);
        out.putInt("readingPosition", readingPosition);
        out.putInt("readingOffset", readingOffset);
        out.putInt("chartBucket", chartBucket);
        out.putLongArray("expanded", expandedRuns.stream().mapToLong(l -> l).toArray());
        out.putString("mode", mode.name());
        out.putStringArrayList("filter", new ArrayList<>(filter));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Forwards the request code so DailyReportSettings can react to its own permission
        // requests.
        DailyReportSettings.permissionChanged(this, request);
    }

    private enum Mode { TIMELINE, APPS, PAUSES }

    private enum Period { DAY, WEEK, MONTH }

    /**
     * Two-line list row shared by the pause list and the usage list: a dot, ellipsized name and
     * length on top, time range and badge below, and a share bar that only ranking rows show.
     */
    private class Row extends LinearLayout {
        final TextView name, time, length, badge;
        final View dot;
        final UsageBars.Share share;

        Row() {
            super(Timeline.this);
            setOrientation(VERTICAL);
            u.pad(this, 4, 9);
            LinearLayout top = row();
            addView(top);
            dot = new View(Timeline.this);
            LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(u.dp(6), u.dp(6));
            marker.rightMargin = u.dp(9);
            top.addView(dot, marker);
            name = u.label("", 16, u.ink);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(name, flexible());
            length = u.label("", 15, u.ink);
            top.addView(length);
            LinearLayout bottom = row();
            // The 15dp indent equals the 6dp dot plus its 9dp margin, aligning the second line
            // under the name.
            bottom.setPadding(u.dp(15), 0, 0, 0);
            addView(bottom);
            time = u.label("", 13, u.secondaryInk);
            bottom.addView(time, flexible());
            badge = u.label("", 12, u.accent);
            bottom.addView(badge);
            share = new UsageBars.Share(Timeline.this);
            // Full-width, 7dp-high share track with the same 15dp indent.
            LinearLayout.LayoutParams track = new LinearLayout.LayoutParams(-1, u.dp(7));
            track.leftMargin = u.dp(15);
            track.topMargin = u.dp(6);
            addView(share, track);
        }
    }

    /**
     * Listens for date, clock and zone changes only while visible; onStop unregisters.
     */
    @Override protected void onStart() {
        super.onStart();
        IntentFilter changes = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        changes.addAction(Intent.ACTION_TIME_CHANGED);
        changes.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(calendarChanged, changes);
    }

    @Override protected void onStop() {
        // Dropping the future means the next launcherLabels() call queries launcher apps afresh.
        launcherLabels = null;
        unregisterReceiver(calendarChanged);
        super.onStop();
    }

    /**
     * Start of the period containing day. Weeks start on Monday: ISO day-of-week runs 1 to 7, so a
     * Thursday (4) steps back 3 days. Months start on the 1st; a day period is just day.
     */
    private LocalDate first() {
        if (period == Period.MONTH) return day.withDayOfMonth(1);
        return period == Period.WEEK ? day.minusDays(day.getDayOfWeek().getValue() - 1L) : day;
    }

    /**
     * Moves d by n whole periods of the current kind.
     */
    private LocalDate advance(LocalDate d, int n) {
        return period == Period.MONTH ? d.plusMonths(n) : period == Period.WEEK ? d.plusWeeks(n) : d.plusDays(n);
    }

    /**
     * Steps from the period start, so moving forward from any day of a week lands on the next
     * Monday; selectDate clamps anything past today.
     */
    private void shift(int n) {
        selectDate(advance(first(), n));
    }


    @Override protected void onResume() {
        super.onResume();
        // Positions reset only when the date actually jumped; rows are always reread, so returning
        // from the settings page picks up a new grant or fresh usage.
        if (updateCurrentDate()) resetReadingPosition();
        render(false);
        HistoryArchive.catchUp(this);
    }

    @Override protected void onPause() {
        // Keeps the scroll so the render in onResume can put it back.
        rememberReadingPosition();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Invalidates every pending background result and any delayed reflections reload.
        generation++;
        super.onDestroy();
    }

    /**
     * Returns true when it moved day to today. It stays when day already is today, or when the
     * user chose a past day; it moves when following today after a rollover, or when day lies
     * after today, as after the clock is set back.
     */
    private boolean updateCurrentDate() {
        LocalDate today = LocalDate.now();
        if (day.equals(today) || !followToday && day.isBefore(today)) return false;
        day = today;
        followToday = true;
        return true;
    }

    /**
     * Future dates clamp to today; following resumes only when today itself is chosen, and show()
     * resets scroll and chart selection.
     */
    private void selectDate(LocalDate date) {
        LocalDate today = LocalDate.now();
        day = date.isAfter(today) ? today : date;
        followToday = day.equals(today);
        show();
    }

    private String rangeTitle() {
        if (period == Period.MONTH) return day.format(MONTH);
        // A week within one month prints as month, first day and last day; a week crossing months
        // switches to the M/d–M/d form so both months appear.
        if (period == Period.WEEK) {
            LocalDate start = first(), end = start.plusDays(6);
            return start.getMonth() == end.getMonth()
                    ? start.getMonthValue() + "月" + start.getDayOfMonth() + "–" + end.getDayOfMonth() + "日"
                    : start.getMonthValue() + "/" + start.getDayOfMonth() + "–" + end.getMonthValue() + "/" + end.getDayOfMonth();
        }
        // Day periods show the date with its weekday.
        return day.format(DateTimeFormatter.ofPattern("M月d日 E", Locale.CHINA));
    }

    private void pickDate() {
        // The tag lookup stops a double tap from stacking a second picker; the date goes through
        // arguments so a recreated dialog still has it.
        if (getFragmentManager().findFragmentByTag("stats-date") != null) return;
        CalendarDialog dialog = new CalendarDialog();
        Bundle args = new Bundle();
        args.putString("date", day.toString());
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "stats-date");
    }

    private TextView control(String text, int size, Runnable action) {
        TextView v = u.label(text, size, u.ink);
        v.setGravity(Gravity.CENTER);
        v.setFocusable(true);
        v.setOnClickListener(view -> action.run());
        return v;
    }

    private void bold(TextView v) { v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    private LinearLayout.LayoutParams flexible() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    private void segment(LinearLayout bar, String title, boolean on, Runnable click) {
        TextView tab = control(title, 15, click);
        tab.setSelected(on);
        tab.setTextColor(on ? u.ink : u.secondaryInk);
        if (on) {
            tab.setBackground(u.shape(u.surfaceColor, 10));
            bold(tab);
        }
        bar.addView(tab, new LinearLayout.LayoutParams(0, -1, 1));
    }

    private void rememberReadingPosition() {
        // Capture only from a live, populated list of current data: not while ranking labels load
        // behind a placeholder, and not before usage rows arrive, except in pause mode whose list
        // is filled synchronously. Otherwise a blank list would overwrite a pending position.
        if (list != null && list.isAttachedToWindow() && list.getChildCount() > 0
                && rankLabelsGeneration != generation && (loaded || mode == Mode.PAUSES)) {
            readingPosition = list.getFirstVisiblePosition();
            readingOffset = list.getChildAt(0).getTop();
        }
    }

    private void restoreReadingPosition() {
        if (readingPosition < 0) return;
        // The new list may be shorter than the old, so the position is clamped to its last item;
        // it is then consumed.
        list.setSelectionFromTop(Math.min(readingPosition, list.getCount() - 1), readingOffset);
        readingPosition = -1;
    }

    /**
     * Clears state that belongs to one data scope: chart bar, pending scroll and unfolded runs.
     */
    private void resetReadingPosition() {
        chartBucket = -1;
        readingPosition = -1;
        expandedRuns.clear();
    }

    private void show() { show(false); }

    /**
     * Entry point for changes of date, period, mode or filter; render alone is used where scroll
     * should survive.
     */
    private void show(boolean reuseRows) {
        resetReadingPosition();
        render(reuseRows);
    }

    private void render(boolean reuseRows) {
        ZoneId zone = ZoneId.systemDefault();
        boolean usageAccess = DailyUsage.authorized(this);
        // The new generation invalidates every earlier task, and list stays null until rebuilt so
        // rememberReadingPosition cannot read a detached page.
        int id = ++generation;
        list = null;
        // Rows survive only when the caller asks, usage access still holds and the zone is
        // unchanged; otherwise they and the label cache are discarded and reread.
        if (!reuseRows || !usageAccess || !zone.equals(renderedZone)) {
            loaded = false;
            rows = Collections.emptyList();
            names.clear();
        }
        renderedZone = zone;
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(u.canvas);
        // Every render replaces the whole view tree; no earlier view is kept.
        setContentView(page);
        LinearLayout body = u.column();
        u.pad(body, 18, 8);
        // Content width is capped at 660dp and centered on wide screens.
        int pageWidth = Math.min(getResources().getDisplayMetrics().widthPixels, u.dp(660));
        page.addView(body, new FrameLayout.LayoutParams(pageWidth, -1, Gravity.CENTER_HORIZONTAL));

        LinearLayout top = row();
        body.addView(top);
        String parentLabel = mode == Mode.PAUSES ? "返回停顿列表" : "返回应用排名";
        TextView back = control("‹", 30, this::onBackPressed);
        back.setContentDescription(detailPackage == null ? "返回" : parentLabel);
        top.addView(back, u.dp(48), u.dp(48));
        TextView title = u.label(detailPackage == null ? "使用统计" : name(detailPackage), 23, u.ink);
        bold(title);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, flexible());

        // Usage modes need usage access; pause mode reads its own preferences and works without
        // it.
        if (mode != Mode.PAUSES && !usageAccess) {
            showPermissionPage(body, top);
            return;
        }

        LinearLayout header = u.column();
        // On screens under 480dp tall the controls go into the list header so they scroll away;
        // otherwise they stay fixed above the list.
        LinearLayout controls = getResources().getConfiguration().screenHeightDp < 480 ? header : body;
        filterButton = control("", 14, this::pickApps);
        u.pad(filterButton, 12, 5);
        filterButton.setBackground(u.shape(u.soft, 14));
        if (detailPackage == null) {
            // Must run before the measurement below, because it sets the max width that is
            // measured.
            updateFilterLabel();
            TextView report = reportAction();
            // Title, report action and the filter button's maximum width, plus 64dp of slack, must
            // fit in pageWidth less 36dp; if not, the actions move to their own right-aligned row.
            float textWidth = title.getPaint().measureText(title.getText().toString())
                    + report.getPaint().measureText(report.getText().toString())
                    + filterButton.getMaxWidth();
            LinearLayout actions = top;
            if (textWidth + u.dp(64) > pageWidth - u.dp(36)) {
                actions = row();
                actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                controls.addView(actions);
            }
            actions.addView(report);
            actions.addView(filterButton);
            addModes(controls);
        }
        filterButton.setMinHeight(u.dp(44));

        LinearLayout dates = row();
        LinearLayout periods = row();
        u.pad(periods, 3, 3);
        periods.setBackground(u.shape(getColor(R.color.segment_track), 12));
        // Indexed by ordinal, so the labels must follow the Period declaration order.
        String[] titles = {"天", "周", "月"};
        for (Period opt : Period.values())
            segment(periods, titles[opt.ordinal()], period == opt, () -> { period = opt; show(); });
        TextView range = control(rangeTitle(), 14, this::pickDate);
        range.setSingleLine();
        range.setEllipsize(TextUtils.TruncateAt.END);
        range.setContentDescription("选择日期，" + rangeTitle());
        float rangeWidth = range.getPaint().measureText(rangeTitle());
        // Stacks the period tabs above the date row when one row cannot fit the 150dp tabs, two
        // 48dp arrows and the measured range text.
        boolean stacked = pageWidth - u.dp(36) < u.dp(150 + 48 + 48) + rangeWidth;
        if (stacked) {
            controls.addView(periods, -1, u.dp(48));
            controls.addView(dates);
        } else {
            controls.addView(dates);
            dates.addView(periods, u.dp(150), u.dp(48));
            dates.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }
        TextView prev = control("‹", 23, () -> shift(-1));
        prev.setContentDescription("上一周期");
        dates.addView(prev, u.dp(48), u.dp(48));
        range.setMinHeight(u.dp(48));
        dates.addView(range, stacked ? flexible() : new LinearLayout.LayoutParams(-2, -2));
        TextView next = control("›", 23, () -> shift(1));
        next.setContentDescription("下一周期");
        // Forward is disabled when the next period would start after today, as on today's day view
        // or in the current week or month.
        boolean future = advance(first(), 1).isAfter(LocalDate.now());
        next.setEnabled(!future);
        if (future) next.setAlpha(0.30f);
        dates.addView(next, u.dp(48), u.dp(48));

        list = new ListView(this);
        list.setDivider(null);
        list.setFastScrollEnabled(true);
        body.addView(list, -1, -1);
        // Cards and, on short screens, the controls are added to this header later, so they scroll
        // with the list; it is not selectable.
        list.addHeaderView(header, null, false);
        u.gap(header, 6);

        // Pause mode builds its whole list synchronously from preferences and returns before the
        // usage card.
        if (mode == Mode.PAUSES) {
            showPauses(header);
            if (detailPackage == null) launcherLabels();
            restoreReadingPosition();
            return;
        }

        LinearLayout card = u.column();
        card.setBackground(u.shape(u.feature, 20));
        u.pad(card, 18, 14);
        header.addView(card);
        LinearLayout metricTitle = row();
        card.addView(metricTitle);
        TextView heading = u.label("累计使用时长", 14, 0xffdcebdc);
        TextView threshold = u.label("仅计满 1 分钟的记录", 12, 0xffdcebdc);
        float titleWidth = heading.getPaint().measureText(heading.getText().toString());
        float noteWidth = threshold.getPaint().measureText(threshold.getText().toString());
        // Heading and note share one line unless their widths plus 8dp exceed pageWidth less 72dp,
        // in which case they stack.
        if (titleWidth + noteWidth + u.dp(8) > pageWidth - u.dp(72)) {
            metricTitle.setOrientation(LinearLayout.VERTICAL);
            metricTitle.addView(heading);
        } else {
            metricTitle.addView(heading, flexible());
        }
        metricTitle.addView(threshold);
        metric = u.label("…", 34, -1);
        bold(metric);
        card.addView(metric);
        summary = u.label("正在读取使用记录…", 13, 0xffdcebdc);
        card.addView(summary);

        createChart(card);

        u.gap(header, 8);
        if (detailPackage != null) {
            TextView detailHeading = u.label("使用明细", 17, u.ink);
            bold(detailHeading);
            u.pad(detailHeading, 6, 8);
            header.addView(detailHeading);
        }
        // Empty adapter so the header shows while rows load.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1));
        // Reused rows skip the read entirely.
        if (loaded) { display(); return; }

        // Dates are captured on the UI thread. The worker reads each day from begin up to but not
        // including end, never past today, so a current week reads only the days so far.
        LocalDate begin = first(), end = advance(begin, 1), today = LocalDate.now();
        HistoryArchive.worker.execute(() -> {
            List<DayHistory.Entry> result = new ArrayList<>();
            try {
                HistoryArchive history = new HistoryArchive(this);
                for (LocalDate d = begin; d.isBefore(end) && !d.isAfter(today); d = d.plusDays(1)) {
                    // Checked per day so a superseded read stops early.
                    if (generation != id) return;
                    result.addAll(history.read(d));
                }
                runOnUiThread(() -> {
                    // Only the newest render may install rows; an open filter chooser then learns
                    // the packages the new rows contain.
                    if (id != generation) return;
                    rows = result;
                    loaded = true;
                    display();
                    Fragment chooser = getFragmentManager().findFragmentByTag("stats-filter");
                    if (chooser instanceof StatsFilterDialog) ((StatsFilterDialog) chooser).include(recordedPackages());
                });
            } catch (SecurityException denied) {
                // Access revoked during the read falls back to the permission page, if this render
                // is still current.
                runOnUiThread(() -> { if (id == generation) showPermissionPage(body, top); });
            } catch (HistoryArchive.Unavailable unavailable) {
                // The archive could not supply data: show a dash and a button that retries via
                // show().
                runOnUiThread(() -> {
                    if (id != generation) return;
                    metric.setText("—");
                    summary.setText("系统暂未返回使用记录。");
                    header.addView(u.button("重新读取", false, this::show));
                });
            }
        });
    }

    /**
     * Builds the hidden chart block (caption row, bars, axis) into card; bindChart fills and shows
     * it. Usage cards and weekly or monthly pause cards both use it.
     */
    private void createChart(LinearLayout card) {
        distribution = u.column();
        card.addView(distribution);
        u.gap(distribution, 10);
        LinearLayout legend = row();
        distribution.addView(legend);
        chartTitle = u.label("", 13, u.highlight);
        legend.addView(chartTitle, flexible());
        TextView explore = u.label("滑动查看", 12, 0xffdcebdc);
        legend.addView(explore);
        u.gap(distribution, 3);
        chart = new UsageBars(this);
        distribution.addView(chart, -1, u.dp(48));
        LinearLayout axis = row();
        distribution.addView(axis);
        axisLeft = u.label("", 11, 0xffdcebdc);
        axisRight = u.label("", 11, 0xffdcebdc);
        axis.addView(axisLeft, flexible());
        axis.addView(axisRight);
        distribution.setVisibility(View.GONE);
    }

    private void bindChart(String description, long[] buckets, IntFunction<String> label) {
        distribution.setVisibility(View.VISIBLE);
        int highest = 0;
        // Peak is the first index holding the maximum; ties keep the earlier bucket, so {0, 5, 5}
        // peaks at 1.
        for (int i = 1; i < buckets.length; i++) if (buckets[i] > buckets[highest]) highest = i;
        int peak = highest;
        IntConsumer showBucket = index -> {
            // The peak prefix appears only when the shown bar is the peak and non-zero, so an
            // all-zero chart has no peak label.
            String caption = (index == peak && buckets[index] > 0 ? "峰值  " : "") + label.apply(index);
            chartTitle.setText(caption);
            // From API 30 the bar caption goes to the state description, so accessibility services
            // can announce it apart from the chart name; earlier versions join both into the
            // content description.
            if (Build.VERSION.SDK_INT >= 30) {
                chart.setContentDescription(description);
                chart.setStateDescription(caption);
            } else {
                chart.setContentDescription(description + "，" + caption);
            }
        };
        // A saved selection is kept when it still fits the bucket count; otherwise, as after going
        // from a 31-day month to a week, the peak is shown.
        int selected = chartBucket >= 0 && chartBucket < buckets.length ? chartBucket : peak;
        // Each tap records chartBucket so the choice survives rotation and re-renders.
        chart.set(buckets, selected, index -> {
            chartBucket = index;
            showBucket.accept(index);
        });
        showBucket.accept(selected);
        // Day charts span 00:00 to 24:00; longer periods show their first and last dates.
        axisLeft.setText(period == Period.DAY ? "00:00" : first().format(MD));
        axisRight.setText(period == Period.DAY ? "24:00" : advance(first(), 1).minusDays(1).format(MD));
    }

    private void dailyPauses(LinearLayout card) {
        createChart(card);
        LocalDate from = first();
        // Bucket count is the period length in days: 7 for a week, 28 to 31 for a month.
        int days = (int) (advance(from, 1).toEpochDay() - from.toEpochDay());
        long[] totals = new long[days];
        PauseHistory.Counts[] counts = new PauseHistory.Counts[days];
        for (int i = 0; i < days; i++) {
            counts[i] = decisions.forDay(from.plusDays(i), filter);
            totals[i] = counts[i].total();
        }
        bindChart("每日停顿", totals, index -> {
            LocalDate date = from.plusDays(index);
            // Days after today say so; days without pauses get a note instead of zero counts.
            String outcome = date.isAfter(LocalDate.now()) ? "未来日期"
                    : totals[index] > 0 ? decisionLabel(counts[index]) : "暂无停顿记录";
            return date.format(MD) + " · " + outcome;
        });
    }

    private void showPauses(LinearLayout header) {
        LocalDate from = first(), end = advance(from, 1), tomorrow = LocalDate.now().plusDays(1);
        // The range end is capped at tomorrow so future days of the current week or month are not
        // requested.
        decisions = PauseHistory.read(getSharedPreferences("pause", 0).getAll(), from, end.isAfter(tomorrow) ? tomorrow : end);
        PauseHistory.Counts total = decisions.forSelection(filter);
        LinearLayout card = u.column();
        card.setBackground(u.shape(u.feature, 20));
        u.pad(card, 18, 16);
        header.addView(card);
        card.addView(u.label("累计停顿", 14, 0xffdcebdc));
        TextView count = u.label(total.total() + " 次", 34, -1);
        bold(count);
        card.addView(count);
        card.addView(u.label(decisionLabel(total), 15, u.highlight));
        // The per-day chart appears only for weeks and months with at least one pause.
        if (period != Period.DAY && total.total() > 0) dailyPauses(card);
        u.gap(header, 16);

        // Captured so the reflections load can tell when this page is superseded.
        int readingGeneration = generation;
        Set<String> scope = new HashSet<>(filter);
        // A detail page looks at its one app; otherwise the current filter is the scope, with
        // empty meaning all apps.
        if (detailPackage != null) { scope.clear(); scope.add(detailPackage); }
        InsightsPanel reflections = new InsightsPanel(this, u, this::name,
                this::openPauseDetail);
        reflections.setVisibility(View.GONE);
        header.addView(reflections);
        // Cleared until the new summary arrives, so the chooser offers no stale apps.
        insightPackages = Collections.emptySet();
        LocalDate until = end.isAfter(tomorrow) ? tomorrow : end;
        loadReflections(reflections, from, until, scope, readingGeneration);
        if (total.total() == 0) header.addView(u.label("所选范围暂无停顿记录", 15, u.secondaryInk));

        // A detail page has no per-app list; the empty adapter just shows the header.
        if (detailPackage != null) {
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1));
            return;
        }

        List<String> packages = new ArrayList<>(decisions.byPackage.keySet());
        if (!filter.isEmpty()) packages.retainAll(filter);
        // Most pauses first; equal counts fall back to display name.
        packages.sort(Comparator.<String>comparingLong(pkg -> decisions.byPackage.get(pkg).total()).reversed()
                .thenComparing(this::name));
        if (!packages.isEmpty()) {
            TextView heading = u.label("按应用查看", 17, u.ink);
            bold(heading);
            header.addView(heading);
            u.gap(header, 6);
        }
        // Pauses not tied to any app are listed only in the unfiltered view, appended last as a
        // null item that cannot be tapped.
        boolean legacy = filter.isEmpty() && decisions.unattributed.total() > 0;
        if (legacy) packages.add(null);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return packages.size(); }
            @Override public String getItem(int i) { return packages.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int i) { return getItem(i) != null; }

            @Override public View getView(int i, View convert, ViewGroup parent) {
                String pkg = getItem(i);
                PauseHistory.Counts counts = pkg == null ? decisions.unattributed : decisions.byPackage.get(pkg);
                Row item = convert == null ? new Row() : (Row) convert;
                item.name.setText(pkg == null ? "旧版记录 · 未区分应用" : name(pkg));
                item.length.setText(counts.total() + " 次");
                item.badge.setVisibility(View.GONE);
                item.dot.setBackground(u.shape(pkg == null ? 0xffa1b3a4 : u.accent, 8));
                item.time.setText(decisionLabel(counts));
                item.share.setVisibility(View.GONE);
                return item;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            String pkg = (String) parent.getItemAtPosition(position);
            // The legacy null row is ignored; app rows open a pause detail page.
            if (pkg != null) openPauseDetail(pkg);
        });
    }

    /**
     * Computes the insights summary on the worker and binds it on the UI thread, dropping either
     * step if the page has been re-rendered; it also refreshes an open filter chooser with the new
     * apps.
     */
    private void loadReflections(InsightsPanel panel, LocalDate from, LocalDate until,
                                 Set<String> scope, int readingGeneration) {
        HistoryArchive.worker.execute(() -> {
            if (readingGeneration != generation) return;
            InsightsSummary insights = Insights.summary(this, from, until, scope);
            runOnUiThread(() -> {
                if (readingGeneration != generation) return;
                insightPackages = insights.apps;
                panel.bind(insights, detailPackage != null, until.isAfter(LocalDate.now()), false);
                Fragment chooser = getFragmentManager()
                        .findFragmentByTag("stats-filter");
                if (chooser instanceof StatsFilterDialog) {
                    ((StatsFilterDialog) chooser).include(recordedPackages());
                }
                // When the summary names a due time, reloads one second after it: due in 5000 ms
                // gives a 6000 ms delay, an overdue time gives 1 ms. The chain stops once the page
                // is replaced, detached or unfocused when the delay fires.
                if (insights.nextDue != Long.MAX_VALUE) {
                    panel.postDelayed(() -> {
                        if (readingGeneration != generation
                                || !panel.isAttachedToWindow() || !hasWindowFocus()) return;
                        loadReflections(panel, from, until, scope, readingGeneration);
                    }, Math.max(1, insights.nextDue - System.currentTimeMillis() + 1000));
                }
            });
        });
    }

    /**
     * Opens a new Timeline instance, which onCreate turns into a pause page for pkg with the same
     * period, day and following flag; Back in that instance finishes it.
     */
    private void openPauseDetail(String pkg) {
        startActivity(new Intent(this, Timeline.class).putExtra("pausePackage", pkg)
                .putExtra("period", period.name()).putExtra("day", day.toEpochDay())
                .putExtra("followToday", followToday));
    }

    private String decisionLabel(PauseHistory.Counts counts) {
        return counts.left + " 次放下  ·  " + counts.continued + " 次继续";
    }

    /**
     * Tagged so showPermissionPage can tell whether the action already sits in the top row.
     */
    private TextView reportAction() {
        TextView report = control("每日报告", 14, () -> DailyReportSettings.show(this));
        report.setTag("daily-report");
        report.setTextColor(u.accent);
        report.setMinHeight(u.dp(48));
        u.pad(report, 6, 0);
        return report;
    }

    /**
     * Reached from render and from a read that hit a SecurityException. Keeps only the top row,
     * takes the filter button out of it, adds the report action if it is not already there, and
     * marks rows as not loaded.
     */
    private void showPermissionPage(LinearLayout page, LinearLayout top) {
        page.removeAllViews();
        page.addView(top);
        if (filterButton != null && filterButton.getParent() == top) top.removeView(filterButton);
        if (detailPackage == null && top.findViewWithTag("daily-report") == null) top.addView(reportAction());
        list = null;
        loaded = false;
        rows = Collections.emptyList();
        ScrollView scroll = new ScrollView(this);
        page.addView(scroll, -1, -1);
        LinearLayout body = u.column();
        scroll.addView(body);
        if (detailPackage == null) addModes(body);
        u.gap(body, 16);
        LinearLayout prompt = u.column();
        u.pad(prompt, 20, 22);
        prompt.setBackground(u.shape(u.feature, 20));
        body.addView(prompt);
        TextView heading = u.label("开启使用情况访问", 22, -1);
        bold(heading);
        prompt.addView(heading);
        u.gap(prompt, 8);
        prompt.addView(u.label("授权后可按天、周、月查看各应用的使用时长和时间线。", 15, 0xffdcebdc));
        u.gap(prompt, 18);
        // A settings request naming this package falls back to the general usage-access page where
        // the platform cannot open it.
        Button allow = u.button("前往系统设置", false, () -> {
            Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            try { startActivity(settings); }
            catch (ActivityNotFoundException | SecurityException e) { startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
        });
        prompt.addView(allow);
    }

    @Override public void onBackPressed() {
        // Back from an app opened in the ranking returns to the ranking with its chart bar and
        // scroll, reusing the loaded rows; pause pages are separate instances, so Back finishes
        // them.
        if (detailPackage != null && mode != Mode.PAUSES) {
            detailPackage = null;
            expandedRuns.clear();
            chartBucket = rankBucket;
            readingPosition = rankPosition;
            readingOffset = rankOffset;
            render(true);
            return;
        }
        super.onBackPressed();
    }

    private void addModes(LinearLayout parent) {
        modes = row();
        parent.addView(modes);
        addMode("时间线", Mode.TIMELINE);
        addMode("按应用", Mode.APPS);
        addMode("停顿", Mode.PAUSES);
        u.gap(parent, 6);
    }

    /**
     * Switching modes clears any detail app and keeps loaded rows, so moving between timeline and
     * ranking needs no reread; tapping the current tab does nothing.
     */
    private void addMode(String label, Mode nextMode) {
        boolean selected = mode == nextMode;
        LinearLayout group = u.column();
        group.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView tab = control(label, 16, () -> {
            if (mode == nextMode) return;
            mode = nextMode;
            detailPackage = null;
            show(loaded);
        });
        tab.setSelected(selected);
        if (selected) bold(tab);
        else tab.setTextColor(u.secondaryInk);
        group.addView(tab, -1, u.dp(45));
        View underline = new View(this);
        if (selected) underline.setBackground(u.shape(u.accent, 2));
        group.addView(underline, u.dp(26), u.dp(3));
        modes.addView(group, flexible());
    }

    private void updateFilterLabel() {
        // No selection reads as 筛选应用, one app shows its name, several show a count; the 132dp cap
        // bounds the width used in the top-row measurement.
        filterButton.setText(filter.isEmpty() ? "筛选应用" : filter.size() == 1 ? name(filter.iterator().next()) : "已选 " + filter.size() + " 个");
        filterButton.setMaxWidth(u.dp(132));
        filterButton.setSingleLine();
        filterButton.setEllipsize(TextUtils.TruncateAt.END);
    }


    /**
     * Cached per package; a miss resolves the label on the calling thread.
     */
    String name(String pkg) {
        return names.computeIfAbsent(pkg, this::readName);
    }

    String readName(String p) {
        return UsageRanking.appName(this, p);
    }

    /**
     * Returns true when every package in rows already has a cached label. Otherwise it starts a
     * lookup unless one for this generation is pending, returns false, and calls display() again
     * once names arrive; if usage access was lost meanwhile it re-renders instead.
     */
    private boolean rankLabelsReady() {
        if (rankLabelsGeneration == generation) return false;
        Set<String> missing = new HashSet<>();
        for (DayHistory.Entry entry : rows) if (!names.containsKey(entry.pkg)) missing.add(entry.pkg);
        if (missing.isEmpty()) return true;
        int id = generation;
        rankLabelsGeneration = id;
        HistoryArchive.worker.execute(() -> {
            Map<String, String> resolved = new HashMap<>();
            for (String pkg : missing) {
                if (id != generation) return;
                resolved.put(pkg, readName(pkg));
            }
            runOnUiThread(() -> {
                if (id != generation) return;
                if (!DailyUsage.authorized(this)) {
                    render(false);
                    return;
                }
                names.putAll(resolved);
                // Cleared so the repeat display() call passes the guard at the top.
                rankLabelsGeneration = -1;
                display();
            });
        });
        return false;
    }

    private void pickApps() {
        // Same tag guard as the date picker.
        if (getFragmentManager().findFragmentByTag("stats-filter") != null) return;
        StatsFilterDialog.create(filter).show(getFragmentManager(), "stats-filter");
    }

    CompletableFuture<Map<String, String>> launcherLabels() {
        // One query serves until onStop clears it; a failed query is retried on the next call.
        if (launcherLabels == null || launcherLabels.isCompletedExceptionally()) {
            PackageManager pm = getApplicationContext().getPackageManager();
            launcherLabels = CompletableFuture.supplyAsync(() -> {
                Map<String, String> labels = new HashMap<>();
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                    String pkg = info.activityInfo.packageName;
                    // An app with several launcher activities keeps the first label found.
                    if (!labels.containsKey(pkg)) labels.put(pkg, pm.getApplicationLabel(info.activityInfo.applicationInfo).toString());
                }
                return labels;
            });
        }
        return launcherLabels;
    }

    Set<String> recordedPackages() {
        // Starts from the current filter so chosen apps stay listed even when the period has no
        // data for them.
        Set<String> options = new HashSet<>(filter);
        if (mode == Mode.PAUSES) {
            if (decisions != null) options.addAll(decisions.byPackage.keySet());
            options.addAll(insightPackages);
        } else for (DayHistory.Entry e : rows) options.add(e.pkg);
        return options;
    }

    void applyFilter(Set<String> value) {
        // Re-applying the same set is a no-op. Pause mode recomputes its counts in render; usage
        // modes refilter the rows they already hold, and if rows are still loading the pending
        // display applies the new filter.
        if (filter.equals(value)) return;
        resetReadingPosition();
        filter.clear();
        filter.addAll(value);
        if (filterButton != null && filterButton.isAttachedToWindow()) updateFilterLabel();
        if (mode == Mode.PAUSES) show();
        else if (loaded) display();
    }

    // Daily usage is distributed by local hour; week/month use local days.
    private void addDistribution(long[] buckets, DayHistory.Entry e, LocalDate date) {
        // The index is days since the period start, so a Thursday in a Monday-based week lands in
        // bucket 3; out-of-range days are dropped.
        if (period != Period.DAY) {
            int index = (int) (date.toEpochDay() - first().toEpochDay());
            if (index >= 0 && index < buckets.length) buckets[index] += e.duration;
            return;
        }
        UsageHours.add(buckets, e);
    }

    private String clock(long at, ZoneId zone) {
        // Formats in the zone passed with each entry rather than the system zone.
        return TIME.format(Instant.ofEpochMilli(at).atZone(zone));
    }

    /**
     * Builds the metric, summary, chart and list from rows without rereading. Entries outside
     * detailPackage or the filter are skipped; the ranking aggregates per app, while the timeline
     * lists entries, adds day headers on longer periods and folds runs of short records.
     */
    private void display() {
        if (detailPackage == null) launcherLabels();
        boolean ranking = mode == Mode.APPS && detailPackage == null;
        // The ranking sorts by name, so it waits until every label is cached.
        if (ranking && !rankLabelsReady()) return;
        List<Object> items = new ArrayList<>();
        UsageRanking appRanking = new UsageRanking();
        long sum = 0;
        int count = 0, reasons = 0;
        // 24 hourly buckets for a day, 7 for a week, the month's length for a month.
        long[] buckets = new long[period == Period.DAY ? 24
                : period == Period.WEEK ? 7 : first().lengthOfMonth()];
        LocalDate previous = null;
        Set<LocalDate> observed = new HashSet<>();
        for (DayHistory.Entry e : rows) {
            LocalDate d = e.day;
            if (detailPackage != null && !detailPackage.equals(e.pkg)
                    || !filter.isEmpty() && !filter.contains(e.pkg)) continue;
            observed.add(d);
            count++;
            // Totals and the chart use the included duration; timeline rows show the raw duration.
            long included = UsageRanking.included(e);
            sum += included;
            if (included > 0) addDistribution(buckets, e, d);
            if (e.reason) reasons++;
            if (ranking) appRanking.add(e);
            else {
                // A day header precedes each new date; rows were read day by day, so each date
                // forms one block.
                if (period != Period.DAY && !d.equals(previous)) items.add(d);
                previous = d;
                items.add(e);
            }
        }
        if (ranking) items.addAll(appRanking.sorted(this::name));
        // A dash means nothing was read at all; 0 分钟 means rows exist but nothing counted after
        // filtering.
        metric.setText(rows.isEmpty() ? "—" : sum == 0 ? "0 分钟" : UsageRanking.elapsed(sum));
        String coverage = period == Period.DAY ? "" : " · 有记录 " + observed.size() + " 天";
        summary.setText(count == 0 ? "所选范围暂无记录" : count + " 段使用 · " + reasons + " 段已写原因" + coverage);
        if (sum > 0) {
            bindChart("使用分布", buckets, index -> {
                LocalDate bucketDay = period == Period.DAY ? day : first().plusDays(index);
                LocalDateTime now = LocalDateTime.now();
                String interval = period == Period.DAY
                        ? String.format(Locale.CHINA, "%02d:00 – %02d:00", index, index + 1)
                        : bucketDay.format(MD);
                // Days after today, and on today's day view hours after the current one, read as
                // future: at 14:20, bucket 15 is future while 14 shows its usage. Days without any
                // entry differ from days whose entries counted nothing.
                String duration = bucketDay.isAfter(now.toLocalDate())
                        || period == Period.DAY && bucketDay.equals(now.toLocalDate())
                                && index > now.getHour() ? "未来时段"
                        : !observed.contains(bucketDay) ? "暂无记录"
                        : buckets[index] == 0 ? "无计入时长" : UsageRanking.elapsed(buckets[index]);
                return interval + " · " + duration;
            });
        } else distribution.setVisibility(View.GONE);
        // Effectively final copy for the adapter's share calculation.
        long total = sum;
        // The ranking is shown as is; the timeline collapses short records except runs listed in
        // expandedRuns.
        List<Object> visible = ranking ? items : ShortRun.fold(items, expandedRuns);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int i) { return visible.get(i); }
            @Override public long getItemId(int i) { return i; }
            // Three view types keep recycled views matched: 0 rows, 1 date headers, 2 short-run
            // labels.
            @Override public int getViewTypeCount() { return 3; }
            @Override public int getItemViewType(int i) {
                Object item = getItem(i);
                return item instanceof ShortRun ? 2 : item instanceof LocalDate ? 1 : 0;
            }
            @Override public boolean areAllItemsEnabled() { return false; }
            // Only apps (drill-in) and short runs (toggle) respond to taps.
            @Override public boolean isEnabled(int i) {
                return getItem(i) instanceof UsageRanking.App || getItem(i) instanceof ShortRun;
            }

            // ListView virtualizes these views, while data changes always rerun display().
            @Override public View getView(int i, View reused, ViewGroup parent) {
                Object item = getItem(i);
                if (item instanceof ShortRun) {
                    ShortRun run = (ShortRun) item;
                    TextView label = reused == null ? u.label("", 14, u.secondaryInk) : (TextView) reused;
                    boolean open = expandedRuns.contains(run.firstStart);
                    String time = clock(run.firstStart, run.zone);
                    if (!time.equals(clock(run.lastEnd, run.zone)))
                        time += " – " + clock(run.lastEnd, run.zone);
                    label.setText((open ? "▾  " : "▸  ") + run.count + " 段短记录  ·  " + time);
                    label.setContentDescription((open ? "收起" : "展开") + run.count
                            + " 段小于 1 分钟的记录，" + time);
                    label.setMinHeight(u.dp(44));
                    label.setGravity(Gravity.CENTER_VERTICAL);
                    u.pad(label, 12, 4);
                    return label;
                }
                if (item instanceof LocalDate) {
                    TextView head = reused == null ? u.label("", 16, u.accent) : (TextView) reused;
                    u.pad(head, 6, 8);
                    head.setText(((LocalDate) item).format(MD));
                    return head;
                }
                Row row = reused == null ? new Row() : (Row) reused;
                String badge = "";
                if (item instanceof UsageRanking.App) {
                    UsageRanking.App app = (UsageRanking.App) item;
                    row.name.setText(name(app.pkg));
                    // Share of the period's counted total: 30 minutes of 120 is 0.25, shown as
                    // 25%.
                    float share = total == 0 ? 0 : (float) app.duration / total;
                    row.time.setText(app.count + " 段使用  ·  " + Math.round(share * 100) + "%");
                    row.share.setVisibility(View.VISIBLE);
                    row.share.set(share);
                    // A zero counted duration means every use was shorter than a minute.
                    row.length.setText(app.duration == 0 ? "每段小于 1 分钟" : UsageRanking.elapsed(app.duration));
                    if (app.reasons > 0) badge = app.reasons + " 段已写原因";
                } else {
                    DayHistory.Entry e = (DayHistory.Entry) item;
                    row.name.setText(name(e.pkg));
                    row.share.setVisibility(View.GONE);
                    row.time.setText(clock(e.start, e.zone) + " – " + clock(e.end, e.zone));
                    row.length.setText(UsageRanking.elapsed(e.duration));
                    if (e.reason) badge = "已写原因";
                }
                row.badge.setText(badge);
                row.badge.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);
                // The dot turns accent when a reason was written.
                row.dot.setBackground(u.shape(badge.isEmpty() ? 0xffa1b3a4 : u.accent, 8));
                return row;
            }
        });
        // Applies a pending scroll after the new adapter is in place.
        restoreReadingPosition();

        list.setOnItemClickListener((parent, v, i, id) -> {
            Object item = parent.getItemAtPosition(i);
            if (item instanceof ShortRun) {
                long start = ((ShortRun) item).firstStart;
                // Captures scroll before rebuilding, then puts it back so the tapped run stays
                // where it was.
                int first = list.getFirstVisiblePosition(), offset = list.getChildAt(0).getTop();
                if (!expandedRuns.remove(start)) expandedRuns.add(start);
                display();
                list.setSelectionFromTop(first, offset);
                return;
            }
            if (item instanceof UsageRanking.App) {
                // Saves ranking scroll and chart bar for Back, then shows the app with the loaded
                // rows; show() resets positions so the detail page starts at the top.
                rankPosition = list.getFirstVisiblePosition();
                rankOffset = list.getChildAt(0).getTop();
                rankBucket = chartBucket;
                detailPackage = ((UsageRanking.App) item).pkg;
                show(true);
            }
        });
    }

    /**
     * Date picker for the host Timeline, starting at the date passed in arguments; the picked date
     * goes through selectDate, which clamps and re-renders.
     */
    public static class CalendarDialog extends DialogFragment {
        @Override public Dialog onCreateDialog(Bundle saved) {
            Timeline host = (Timeline) getActivity();
            LocalDate date = LocalDate.parse(getArguments().getString("date"));
            // DatePicker months count from 0, hence the +1 and -1.
            DatePickerDialog dialog = new DatePickerDialog(host, (picker, y, m, d) -> host.selectDate(LocalDate.of(y, m + 1, d)),
                    date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            // Dates after now cannot be picked; the neutral button jumps to today.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "今天", (dialogInterface, which) -> host.selectDate(LocalDate.now()));
            return dialog;
        }
    }
}
