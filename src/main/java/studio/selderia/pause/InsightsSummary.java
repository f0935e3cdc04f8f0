/*
 * Aggregates stored insight rows, keyed by prefix, into counts for a half-open epoch-day range,
 * filtered by a selected package set where an empty set means all packages. read scans the map
 * once. "o/", "d/" and "f/" rows carry a package after the second slash and feed origins,
 * renewals, home-prompt outcomes and finished counts. "k/" and "u/" rows are unlock events, which
 * are collected first and merged after the scan. apps gathers every in-range package before the
 * selection filter, and ranked and peak format the results for display.
 */
package studio.selderia.pause;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The summary separates activity in the selected range from the seven-day renewal
 * rhythm, so the peak does not grow when a longer history range is viewed.
 */
final class InsightsSummary {
    /**
     * Package to origin kind to number of opens.
     */
    final Map<String, Map<String, Integer>> origins = new HashMap<>();
    int held, returned, pending, unconfirmed, renewals, renewalMinutes, unlimitedRenewals, finished;
    final Map<String, Integer> unlocks = new HashMap<>();
    final Set<String> apps = new HashSet<>();
    /**
     * Twelve two-hour buckets indexed by hour / 2, e.g. hour 13 goes to bucket 6, shown as
     * 12:00–14:00.
     */
    final int[] renewalHours = new int[12];
    /**
     * Earliest time at which a pending home prompt stops being pending; it stays MAX_VALUE when
     * nothing is pending.
     */
    long nextDue = Long.MAX_VALUE;

    /**
     * Half-open range: from is included and to is excluded.
     */
    private static boolean in(Insights.Event e, long from, long to) {
        return e.day >= from && e.day < to;
    }

    private static boolean matches(Set<String> selected, String pkg) {
        return selected.isEmpty() || selected.contains(pkg);
    }

    static InsightsSummary read(Map<String, ?> all, LocalDate first, LocalDate until,
                                Set<String> selected, long now, boolean platformUnlock) {
        InsightsSummary s = new InsightsSummary();
        long from = first.toEpochDay(), to = until.toEpochDay();
        // Exclusive end of the rhythm window: today's epoch day plus one, capped by to. With today
        // = 100 and to = 105 this gives 101, so days 94 through 100 count.
        long recent7End = Math.min(to, Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .toLocalDate().toEpochDay() + 1);
        TreeMap<Long, Insights.Event> nativeUnlocks = new TreeMap<>();
        TreeMap<Long, Insights.Event> liveUnlocks = new TreeMap<>();
        for (Map.Entry<String, ?> row : all.entrySet()) {
            String k = row.getKey();
            if (k.startsWith("k/") || k.startsWith("u/")) {
                Insights.Event e = Insights.Event.parse(row.getValue());
                // Rows that fail to parse or are stamped after now are skipped.
                if (e == null || e.at > now) continue;
                // Unlocks are keyed by timestamp, so two events with the same instant keep only
                // the later row. "k/" rows are used only when platformUnlock is set.
                if (k.startsWith("u/")) liveUnlocks.put(e.at, e);
                else if (platformUnlock) nativeUnlocks.put(e.at, e);
                continue;
            }
            if (!k.startsWith("o/") && !k.startsWith("d/") && !k.startsWith("f/")) continue;
            // The middle segment must be non-empty and a package must follow. "o/x/pkg" gives
            // slash 3 and package "pkg"; "o//pkg" gives slash 2 and is skipped.
            int slash = k.indexOf('/', 2);
            if (slash < 3 || slash >= k.length() - 1) continue;
            Insights.Event e = Insights.Event.parse(row.getValue());
            if (e == null || e.at > now) continue;
            String pkg = k.substring(slash + 1);
            // apps is filled before the selection filter, so it lists every package active in
            // range.
            if (in(e, from, to)) s.apps.add(pkg);
            if (!matches(selected, pkg)) continue;
            // Rhythm comes only from a fixed recent window; user range is a view setting.
            if (k.startsWith("d/") && "renew".equals(e.kind) && in(e, recent7End - 7, recent7End))
                s.renewalHours[e.hour / 2]++;
            // Only the renewal rhythm above looks outside the selected range; every counter below
            // is range-bound.
            if (!in(e, from, to)) continue;
            if (k.startsWith("o/"))
                s.origins.computeIfAbsent(pkg, p -> new HashMap<>())
                        .merge(e.kind, 1, Integer::sum);
            else if (k.startsWith("f/")) s.finished++;
            else if ("renew".equals(e.kind)) {
                s.renewals++;
                // A positive minute value adds to the total; zero or a negative value counts as an
                // unlimited renewal.
                if (e.minutes > 0) s.renewalMinutes += e.minutes;
                else s.unlimitedRenewals++;
            } else if ("home".equals(e.kind)) {
                // An outcome is RETURNED or HELD. Without one the prompt stays pending for ten
                // minutes, then counts as unconfirmed.
                Object observed = all.get("out/" + k.substring(2));
                if (Integer.valueOf(Insights.RETURNED).equals(observed)) s.returned++;
                else if (Integer.valueOf(Insights.HELD).equals(observed)) s.held++;
                else if (now - e.at < Insights.TEN_MINUTES) {
                    s.pending++;
                    // Tracks the soonest moment a pending prompt becomes unconfirmed, so callers
                    // know when the summary changes.
                    s.nextDue = Math.min(s.nextDue, e.at + Insights.TEN_MINUTES);
                } else s.unconfirmed++;
            }
        }
        // Each platform unlock is paired with the nearest live unlock, and an exact tie prefers
        // the earlier one. For a platform unlock at 10000 with live ones at 8000 and 13000, the
        // distances are 2000 and 3000, so 8000 wins.
        for (Insights.Event nativeEvent : nativeUnlocks.values()) {
            Map.Entry<Long, Insights.Event> floor = liveUnlocks.floorEntry(nativeEvent.at);
            Map.Entry<Long, Insights.Event> ceil = liveUnlocks.ceilingEntry(nativeEvent.at);
            Map.Entry<Long, Insights.Event> match = floor == null ? ceil
                    : ceil == null || nativeEvent.at - floor.getKey() <= ceil.getKey() - nativeEvent.at
                    ? floor : ceil;
            Insights.Event chosen = nativeEvent;
            // Within 5 s the live event is consumed so it is not counted twice. Its data is used
            // only when both name the same package.
            if (match != null && Math.abs(match.getKey() - nativeEvent.at) <= 5_000) {
                if (nativeEvent.kind.equals(match.getValue().kind)) chosen = match.getValue();
                liveUnlocks.remove(match.getKey());
            }
            s.addUnlock(chosen, selected, from, to);
        }
        // Live unlocks left unpaired count on their own.
        for (Insights.Event e : liveUnlocks.values()) s.addUnlock(e, selected, from, to);
        return s;
    }

    private void addUnlock(Insights.Event event, Set<String> selected, long from, long to) {
        if (!in(event, from, to)) return;
        // For unlock events, kind holds the package opened first.
        apps.add(event.kind);
        if (matches(selected, event.kind)) unlocks.merge(event.kind, 1, Integer::sum);
    }

    static <T> List<T> ranked(Map<T, Integer> counts, java.util.Comparator<T> tie) {
        List<T> result = new ArrayList<>(counts.keySet());
        result.sort(java.util.Comparator.comparingInt((T item) -> counts.get(item)).reversed()
                .thenComparing(tie));
        return result;
    }

    /**
     * Returns the busiest two-hour window, or the first of several tied windows plus their count,
     * or an empty string when no bucket is non-zero.
     */
    String peak() {
        int peak = 0;
        for (int n : renewalHours) peak = Math.max(peak, n);
        if (peak == 0) return "";
        List<String> windows = new ArrayList<>();
        for (int i = 0; i < renewalHours.length; i++) {
            if (renewalHours[i] == peak)
                windows.add(String.format(java.util.Locale.ROOT, "%02d:00–%02d:00", i * 2, i * 2 + 2));
        }
        return windows.size() == 1
                ? windows.get(0) + " 最多，共 " + peak + " 次"
                : windows.get(0) + " 等 " + windows.size() + " 个时段并列，各 " + peak + " 次";
    }
}
