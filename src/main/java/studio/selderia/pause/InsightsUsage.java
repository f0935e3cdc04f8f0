/*
 * Replays UsageStatsManager events from the day before from through until, passing each through
 * ForegroundEvents, which calls back resumed, paused, interrupted and unknownEnd. accept tracks
 * lock state before forwarding, so a resume can claim a pending unlock. The callbacks count opens
 * of tracked apps per package and day, record the first tracked app after an unlock, and keep the
 * last five visit durations per app for typical. They also log home and tracked-app arrivals and
 * power-cycle breaks for homeOutcome. A visit to the prompted package loses its time when the
 * interruption screen was followed by an ordinary prompt.
 */
package studio.selderia.pause;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;

/** Derives usage features from authorized usage events. */
final class InsightsUsage implements ForegroundEvents.Listener {
    /**
     * Counted only for visits that start at or after from.
     */
    final Map<String, Integer> opens = new HashMap<>();
    final Map<String, Set<LocalDate>> openingDays = new HashMap<>();
    /**
     * Unlock time mapped to the first tracked package resumed after it, in time order.
     */
    final Map<Long, String> unlocks = new TreeMap<>();
    /**
     * Up to five most recent visit durations per package, oldest first.
     */
    private final Map<String, ArrayDeque<Long>> recent = new HashMap<>();
    private final List<Arrival> arrivals = new ArrayList<>();
    private final List<Long> breaks = new ArrayList<>();
    final Set<String> apps, homes;
    private final String self;
    private final long from;
    private final ZoneId zone;
    private final ForegroundEvents foreground = new ForegroundEvents(this);
    /**
     * gated is set while this app's interruption screen is in front. sawLock records that a
     * keyguard or screen-off was seen since the last unlock.
     */
    private boolean gated, sawLock;
    /** Time of the last resume of a tracked app. */
    private long lastTargetResume;
    private String promptPackage;
    private NavigableSet<Long> ordinaryPrompts = Collections.emptyNavigableSet();
    private Visit visit;
    /**
     * segment is the start of the current foreground stretch and unlockAt the pending unlock time;
     * -1 means none.
     */
    private long segment = -1, unlockAt = -1;
    long earliestEvent = Long.MAX_VALUE;

    InsightsUsage(Set<String> apps, Set<String> homes, String self, long from, ZoneId zone) {
        this.apps = apps;
        this.homes = homes;
        this.self = self;
        this.from = from;
        this.zone = zone;
    }

    static InsightsUsage read(Context context, long from, long until) {
        return read(context, from, until, null, Collections.emptyNavigableSet());
    }

    static InsightsUsage read(Context context, long from, long until,
                              String historyPackage, NavigableSet<Long> ordinaryAdmissions) {
        // Null means not authorized or an empty range.
        if (!DailyUsage.authorized(context) || from >= until) return null;
        ZoneId zone = ZoneId.systemDefault();
        Set<String> homes = new HashSet<>();
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo home : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
            homes.add(home.activityInfo.packageName);
        InsightsUsage result = new InsightsUsage(DayHistory.visiblePackages(context), homes,
                context.getPackageName(), from, zone);
        result.usePrompts(historyPackage, ordinaryAdmissions);
        // Reading from midnight of the day before from's local day lets visit and lock state
        // settle before from. Opens and unlocks earlier than from are still excluded by the checks
        // on from.
        long anchor = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
                .minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        try {
            UsageEvents events = context.getSystemService(UsageStatsManager.class)
                    .queryEvents(anchor, until);
            if (events == null) return null;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                result.accept(event.getEventType(), event.getPackageName(),
                        event.getClassName(), event.getTimeStamp());
            }
            // Authorization is checked again, so access revoked during the read yields null
            // instead of partial data.
            return DailyUsage.authorized(context) ? result : null;
        } catch (SecurityException permissionDisappeared) {
            return null;
        }
    }

    void accept(int type, String pkg, String activity, long timestamp) {
        earliestEvent = Math.min(earliestEvent, timestamp);
        if (type == UsageEvents.Event.KEYGUARD_SHOWN
                || type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
            sawLock = true;
            unlockAt = -1;
        } else if (type == UsageEvents.Event.KEYGUARD_HIDDEN && sawLock) {
            unlockAt = timestamp;
            sawLock = false;
        } else if (type == UsageEvents.Event.DEVICE_STARTUP
                || type == UsageEvents.Event.DEVICE_SHUTDOWN) {
            // A power cycle cancels any pending unlock and breaks the observation.
            sawLock = false;
            unlockAt = -1;
            breaks.add(timestamp);
        }
        foreground.accept(type, pkg, activity, timestamp);
    }

    void usePrompts(String historyPackage, NavigableSet<Long> ordinaryAdmissions) {
        promptPackage = historyPackage;
        ordinaryPrompts = ordinaryAdmissions;
    }

    /** Drops the visit's time when a prompt for it followed the interruption screen. */
    private void removeUnadmittedTime(long time) {
        // Applies only when the gate was shown and the visit belongs to the history package.
        // ceiling finds the earliest ordinary prompt at or after the last tracked resume; if it
        // came by time, the visit's time is discarded. gated is always cleared.
        if (gated && visit != null && visit.pkg.equals(promptPackage)) {
            Long earliest = ordinaryPrompts.ceiling(lastTargetResume);
            if (earliest != null && earliest <= time) visit.used = 0;
        }
        gated = false;
    }

    private void closeSegment(long time) {
        // Adds the elapsed time of the open stretch; a time at or before segment adds nothing.
        if (visit != null && segment >= 0 && time > segment) visit.used += time - segment;
        segment = -1;
    }

    private void complete() {
        // Visits that began before from or accrued no time are not recorded. The deque is trimmed
        // to five by dropping the oldest entry.
        if (visit != null && visit.start >= from && visit.used > 0) {
            ArrayDeque<Long> times = recent.computeIfAbsent(visit.pkg, unused -> new ArrayDeque<>());
            times.addLast(visit.used);
            if (times.size() > 5) times.removeFirst();
        }
        visit = null;
    }

    @Override
    public void resumed(String pkg, String cls, long at) {
        closeSegment(at);
        // Arrivals are appended in event order, which homeOutcome relies on to stop at the first
        // one past its window.
        if (at >= from && (homes.contains(pkg) || apps.contains(pkg)))
            arrivals.add(new Arrival(pkg, at));
        // The interruption screen returns early, leaving the visit open with its segment closed,
        // so the next resume decides whether its time stands.
        if (self.equals(pkg) && Interruption.class.getName().equals(cls)) {
            gated = true;
            return;
        }
        removeUnadmittedTime(at);
        // Switching to another package completes the visit; resuming the same package continues
        // it.
        if (visit != null && !visit.pkg.equals(pkg)) complete();
        if (!apps.contains(pkg)) return;
        // The first tracked app after an unlock claims it; untracked resumes leave unlockAt
        // pending.
        if (unlockAt >= 0) {
            if (unlockAt >= from) unlocks.put(unlockAt, pkg);
            unlockAt = -1;
        }
        // Only a new visit counts as an open, so returning to the same app after the gate is not
        // counted again.
        if (visit == null) {
            visit = new Visit(pkg, at);
            if (at >= from) {
                opens.merge(pkg, 1, Integer::sum);
                openingDays.computeIfAbsent(pkg, unused -> new HashSet<>())
                        .add(Instant.ofEpochMilli(at).atZone(zone).toLocalDate());
            }
        }
        segment = at;
        lastTargetResume = at;
    }

    @Override
    public void paused(String pkg, String cls, long at) {
        closeSegment(at);
    }

    @Override
    public void interrupted(long at) {
        closeSegment(at);
        removeUnadmittedTime(at);
        complete();
    }

    @Override
    public void unknownEnd() {
        // The visit is dropped without being recorded because its end time is unknown.
        segment = -1;
        visit = null;
        gated = false;
    }

    Insights.Typical typical(String pkg) {
        ArrayDeque<Long> values = recent.get(pkg);
        // Averages up to five recent durations with integer division, e.g. 60000 and 120000 ms
        // give 90000.
        if (values == null || values.isEmpty()) return new Insights.Typical(0, 0);
        long total = 0;
        for (long value : values) total += value;
        return new Insights.Typical(values.size(), total / values.size());
    }

    /**
     * Returns RETURNED if home was reached within 10 s of the prompt and pkg reopened within 10
     * minutes. Returns HELD if home was reached and pkg stayed closed for the full 10 minutes with
     * no power cycle. Otherwise returns UNKNOWN, meaning undecided or unknown.
     */
    int homeOutcome(String pkg, long prompt, long now) {
        // Prompts before from or after now cannot be judged.
        if (prompt < from || prompt > now) return Insights.UNKNOWN;
        long end = prompt + Insights.TEN_MINUTES;
        boolean home = false;
        for (Arrival arrival : arrivals) {
            if (arrival.at < prompt) continue;
            if (arrival.at >= end) break;
            // Home must be the first qualifying arrival, within 10 s of the prompt. After that, a
            // later arrival of pkg before end means returned. A reopen of pkg before home is
            // ignored.
            if (!home && homes.contains(arrival.pkg) && arrival.at - prompt <= 10_000) home = true;
            else if (home && arrival.pkg.equals(pkg)) return Insights.RETURNED;
        }
        // HELD needs the full ten minutes to have passed with no startup or shutdown in [prompt,
        // end).
        if (home && now >= end) {
            for (long interruption : breaks)
                if (interruption >= prompt && interruption < end) return Insights.UNKNOWN;
            return Insights.HELD;
        }
        return Insights.UNKNOWN;
    }

    /**
     * used accumulates the milliseconds of all foreground stretches of one continuous visit.
     */
    private static final class Visit {
        final String pkg;
        final long start;
        long used;
        Visit(String pkg, long start) {
            this.pkg = pkg;
            this.start = start;
        }
    }

    /**
     * A resume of a home or tracked app at or after from, kept for homeOutcome.
     */
    static final class Arrival {
        final String pkg;
        final long at;
        Arrival(String pkg, long at) {
            this.pkg = pkg;
            this.at = at;
        }
    }
}
