/*
 * Reads one package's opening count and foreground time for today from the system usage event log
 * and formats both as display strings. read checks access, queries events from yesterday's
 * midnight, replays them through ForegroundEvents into FocusedUsage, and then shifts split-screen
 * focus time between apps. foregroundSince and focusSince replay events into LastForeground, which
 * ends up holding the current foreground package and the package it came from.
 */
package studio.selderia.pause;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** 读取目标 App 今日的打开次数与使用时长。 */
final class DailyUsage {
    /**
     * Access counts as granted when the usage-stats app op is allowed, or when the op is in
     * default mode and the manifest permission is granted.
     */
    static boolean authorized(Context c) {
        int m = c.getSystemService(AppOpsManager.class)
                 .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName());
        return m == AppOpsManager.MODE_ALLOWED
                || m == AppOpsManager.MODE_DEFAULT &&
                  c.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
    }

    static String[] read(Context c, String pkg, int openings) {
        // Returned unchanged when access is missing or the query throws, so the caller's count is
        // still shown.
        String[] denied = {openings + " 次", "使用时长待授权"};
        if (!authorized(c)) return denied;
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        long dayStart = today.atStartOfDay(zone).toInstant().toEpochMilli();
        // Starting a day early lets replay see an app that was already in the foreground at
        // midnight; FocusedUsage clips its time to dayStart.
        long from = today.minusDays(1).atStartOfDay(zone)
                        .toInstant().toEpochMilli();
        UsageEvents events;
        try {
            events = c.getSystemService(UsageStatsManager.class)
                     .queryEvents(from, now + 1);
        } catch (SecurityException e) {
            return denied;
        }
        if (events == null) return new String[]{openings + " 次", "暂时无法读取时长"};
        FocusedUsage usage = replay(c, events, pkg, dayStart);

        // Counts a session still open at the end of the log up to now.
        long ms = usage.durationAt(now);
        // 分屏焦点时段的时长从原 App 转给实际获得焦点的 App。
        for (SplitFocus.Interval w : SplitFocus.read(c, dayStart, now)) {
            if (pkg.equals(w.original)) ms -= w.end - w.start;
            else if (pkg.equals(w.focused)) ms += w.end - w.start;
        }
        // The split-screen adjustment can drive the total below zero, so it is clamped.
        ms = Math.max(0, ms);
        // 次数取事件回放与调用方计数中的较大者。
        return new String[]{Math.max(usage.openings(), openings) + " 次", "已使用 " + UsageRanking.elapsed(ms)};
    }

    /** 返回自 from 起最后的前台包名；无法读取时为 null。 */
    static String foregroundSince(Context c, long from) {
        LastForeground fg = focusSince(c, from);
        return fg == null ? null : fg.pkg;
    }

    /** 回放自 from 起的事件，得到最后的前台状态；未授权或无法读取时为 null。 */
    static LastForeground focusSince(Context c, long from) {
        // Each call re-checks access, because the user can revoke it while the app runs.
        if (!authorized(c)) return null;
        try {
            UsageEvents e = c.getSystemService(UsageStatsManager.class)
                             .queryEvents(from, System.currentTimeMillis() + 1);
            if (e == null) return null;
            LastForeground last = new LastForeground();
            // Replaying the whole range leaves the listener holding the state after the last
            // event.
            new ForegroundEvents(last).read(e);
            return last;
        } catch (SecurityException ex) {
            return null;
        }
    }

    private static FocusedUsage replay(Context c, UsageEvents events,
                                       String target, long start) {
        FocusedUsage usage = new FocusedUsage(target, start);
        ForegroundEvents state = new ForegroundEvents(new ForegroundEvents.Listener() {
            @Override public void resumed(String pkg, String activity, long at) {
                // Pause 自身的拦截页不算离开目标 App。
                usage.resumed(pkg, activity, at,
                        c.getPackageName().equals(pkg)
                                && Interruption.class.getName().equals(activity));
            }
            @Override public void paused(String pkg, String activity, long at) {
                usage.paused(pkg, activity, at);
            }
            @Override public void interrupted(long at) { usage.interrupted(at); }
            @Override public void unknownEnd() { usage.unknownEnd(); }
        });
        state.read(events);
        return usage;
    }

    /**
     * Tracks the current foreground package and activity, the package it was entered from and
     * when, plus the last pause that had no matching resume.
     */
    static final class LastForeground implements ForegroundEvents.Listener {
        String pkg, activity, from;
        long enteredAt;
        private String paused;
        private long pausedAt;

        @Override public void resumed(String pkg, String activity, long at) {
            String previous = this.pkg;
            // 尚无前台包时，把 5 秒内未配对暂停的包视为来源。
            if (previous == null && at >= pausedAt && at - pausedAt <= 5_000)
                previous = paused;
            // A new entry is recorded only when the package changes. Example: A's unmatched pause
            // at 10 000 ms, then B resumed at 12 000 ms with no current package gives from = A and
            // enteredAt = 12 000. Resuming the same package again keeps both.
            if (pkg == null || !pkg.equals(previous)) {
                from = previous;
                enteredAt = at;
            }
            this.pkg = pkg;
            this.activity = activity;
            // The pending pause is consumed so a later resume cannot reuse it.
            paused = null;
        }
        @Override public void paused(String pkg, String activity, long at) {
            this.pkg = null;
            this.activity = null;
            // A matched pause is also kept as a possible source for the next resume.
            unmatchedPause(pkg, at);
        }
        @Override public void unmatchedPause(String pkg, long at) {
            paused = pkg;
            pausedAt = at;
        }
        @Override public void interrupted(long at) {
            pkg = null;
            activity = null;
            paused = null;
            // Unlike a pause, an interruption leaves no source, so the next resume starts with
            // from unknown.
            from = null;
        }
        /**
         * The timestamp is ignored, so 0 is enough here.
         */
        @Override public void unknownEnd() { interrupted(0); }
    }
}
