/*
 * Builds one day's list of foreground sessions for launcher-visible apps by replaying usage
 * events, clipped to that day's window, and flags entries that have a reason marker stored in
 * preferences. read queries from the previous midnight, feeds this listener through
 * ForegroundEvents, closes the still-open session at the window end, and then attaches markers.
 * Sessions are tracked in active, activity and began; lastPackage and canJoin decide whether a new
 * stretch extends the previous entry.
 */
package studio.selderia.pause;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 短时间多次进入同一 App 在最终台账里合并，但中间跳到其他 App 后不再合并。
 */
final class DayHistory implements ForegroundEvents.Listener {
    /**
     * start and end are clipped to the window; sessionStart is the unclipped start of the first
     * stretch and is used for marker matching. duration sums merged stretches, so it can be less
     * than end − start.
     */
    static final class Entry {
        final String pkg;
        final long start, sessionStart;
        long end, duration;
        final LocalDate day;
        final ZoneId zone;
        boolean reason;

        Entry(String pkg, long start, long end, long sessionStart,
              LocalDate day, ZoneId zone) {
            this.pkg = pkg;
            this.start = start;
            this.end = end;
            this.sessionStart = sessionStart;
            this.day = day;
            this.zone = zone;
            duration = end - start;
        }
    }

    static void markReason(Context c, String pkg) {
        // The key is the current time in milliseconds, so two marks in the same millisecond keep
        // only the later package.
        c.getSharedPreferences("reasonMarkers", Context.MODE_PRIVATE).edit()
         .putString(Long.toString(System.currentTimeMillis()), pkg).apply();
    }

    private final List<Entry> entries = new ArrayList<>();
    private final long from, to;
    private final Set<String> visible;
    private String active, activity, lastPackage;
    private long began;
    private boolean canJoin;
    private final LocalDate day;
    private final ZoneId zone;

    DayHistory(long from, long to, Set<String> visible, LocalDate day, ZoneId zone) {
        this.from = from;
        this.to = to;
        this.visible = visible;
        this.day = day;
        this.zone = zone;
    }

    DayHistory(LocalDate day, Set<String> visible) {
        this(day, visible, ZoneId.systemDefault());
    }

    private DayHistory(LocalDate day, Set<String> visible, ZoneId zone) {
        // The window ends at the earlier of now and the next midnight, so for today it stops at
        // now.
        this(day.atStartOfDay(zone).toInstant().toEpochMilli(),
                Math.min(System.currentTimeMillis(),
                        day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()),
                visible, day, zone);
    }

    static Set<String> visiblePackages(Context c) {
        Set<String> out = new HashSet<>();
        PackageManager pm = c.getPackageManager();
        for (ResolveInfo r : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            out.add(r.activityInfo.packageName);
        // 排除桌面应用。
        for (ResolveInfo r : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
            out.remove(r.activityInfo.packageName);
        // 不统计 Pause 自身。
        out.remove(c.getPackageName());
        return out;
    }

    @Override public void resumed(String pkg, String activity, long at) {
        // A repeated resume of the same activity keeps the running session and its start time.
        if (Objects.equals(active, pkg) && Objects.equals(this.activity, activity)) return;
        close(at);
        // Joining is allowed only when the previous resume was the same package. Pauses do not
        // reset lastPackage, so A, pause, A can join, while A, B, A cannot.
        canJoin = Objects.equals(lastPackage, pkg);
        lastPackage = pkg;
        active = pkg;
        this.activity = activity;
        began = at;
    }
    @Override public void paused(String pkg, String activity, long at) {
        // Only a pause of the tracked activity ends the session.
        if (Objects.equals(active, pkg) && Objects.equals(this.activity, activity)) close(at);
    }
    /**
     * An interruption also breaks joining with the next stretch.
     */
    @Override public void interrupted(long at) { close(at); lastPackage = null; }
    /**
     * After a reboot the open session is dropped without writing an entry.
     */
    @Override public void unknownEnd() { active = activity = lastPackage = null; }

    List<Entry> finish() { close(to); return entries; }

    /** 无法读取系统事件时抛出 HistoryArchive.Unavailable。 */
    List<Entry> read(Context c) {
        // Starting a day early reveals sessions that began before midnight; close clips them to
        // from.
        long lookback = day.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        UsageEvents events = c.getSystemService(UsageStatsManager.class)
                              .queryEvents(lookback, to);
        // A failed query is reported as HistoryArchive.Unavailable instead of an empty day.
        if (events == null) throw new HistoryArchive.Unavailable();
        new ForegroundEvents(this).read(events);
        finish();
        // Markers are searched from lookback because sessionStart can lie before the day's start.
        addReasons(c, entries, lookback, to);
        return entries;
    }

    /** 把原因标记附到时间落在其会话内的同包条目上。 */
    static void addReasons(Context c, List<Entry> entries, long from, long to) {
        Map<String, List<Long>> markers = reasonMarkers(
                c.getSharedPreferences("reasonMarkers", Context.MODE_PRIVATE).getAll(),
                from, to);
        for (Entry e : entries) {
            List<Long> marked = markers.get(e.pkg);
            if (marked == null) continue;
            for (long m : marked)
                if (m >= e.sessionStart && m <= e.end) { e.reason = true; break; }
        }
    }

    /**
     * 按包名收集 [from, to) 内的原因标记时间。
     */
    static Map<String, List<Long>> reasonMarkers(Map<String, ?> raw,
                                                 long from, long to) {
        Map<String, List<Long>> markers = new HashMap<>();
        for (Map.Entry<String, ?> item : raw.entrySet()) {
            long time;
            // Entries whose value is not a String, or whose key is not a number, are skipped.
            if (!(item.getValue() instanceof String)) continue;
            try { time = Long.parseLong(item.getKey()); }
            catch (NumberFormatException ignored) { continue; }
            if (time >= from && time < to)
                markers.computeIfAbsent((String) item.getValue(), k -> new ArrayList<>()).add(time);
        }
        return markers;
    }

    private void close(long at) {
        // Clips the stretch to the window. Example: began 23:50 the day before, closed at 00:20,
        // from at midnight gives s = 00:00 and e = 00:20.
        long s = Math.max(from, began), e = Math.min(to, at);
        // No active package, a hidden package or an empty clipped stretch writes nothing.
        if (visible.contains(active) && e > s) {
            Entry last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
            // Example: the last entry ends at 10:00:00.000 and the new stretch starts at
            // 10:00:00.800, an 800 ms gap, so end is extended and only the new stretch's length is
            // added.
            if (canJoin && last != null && active.equals(last.pkg)
                    && s - last.end <= 1000L) {
                last.end = e;
                last.duration += e - s;
            } else {
                entries.add(new Entry(active, s, e, began, day, zone));
            }
        }
        // Clearing the session makes a second close at a later time write nothing.
        active = activity = null;
    }
}
