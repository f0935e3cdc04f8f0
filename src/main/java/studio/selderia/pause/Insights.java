/*
 * Keeps a private SharedPreferences journal of protected openings, decisions, stated reasons and
 * unlocks, under prefixed keys such as "o/", "d/", "f/", "u/", "k/" and "out/" followed by a visit
 * id, and per-package entries for the chain, the last grant, the last put-down and its reopening.
 * A put-down decision schedules a delayed check that calls refresh(), which reads usage statistics
 * and stores outcomes and unlocks. opening() can mark a put-down RETURNED at once when the app is
 * reopened within ten minutes. The read methods combine this journal with live usage and archived
 * days. Writes happen in methods or blocks synchronized on the Insights class.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Local journal of protected openings, decisions and stated reasons.
 *
 * Actual usage is recalculated from the usage statistics when needed.
 */
final class Insights {
    /**
     * Outcome codes stored as ints under "out/" keys; refresh() never writes UNKNOWN, so an absent
     * key means the outcome is still open.
     */
    static final int UNKNOWN = 0;
    static final int RETURNED = 1;
    static final int HELD = 2;

    /**
     * 600000 ms, the window in which a reopening after a put-down counts as a return.
     */
    static final long TEN_MINUTES = 10L * 60L * 1000L;

    private static final String STORE = "insights";
    /**
     * Set while a delayed check is pending so that further put-downs do not post duplicate checks.
     */
    private static boolean scheduled;

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Visit id used in keys, e.g. visit 42 and package "com.x" give "42/com.x"; refresh() recovers
     * the package after the first '/'.
     */
    private static String id(String pkg, long visit) {
        return visit + "/" + pkg;
    }

    /**
     * The package may not contain '/' because id() uses it as the separator, and visit must be
     * positive.
     */
    static boolean valid(String pkg, long visit) {
        return pkg != null && !pkg.isEmpty() && !pkg.contains("/") && visit > 0;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Maps the caller's origin onto the fixed set; null or any other value becomes "unknown".
     */
    private static String origin(String supplied) {
        if (supplied == null) return "unknown";
        switch (supplied) {
            case "home":
            case "notification":
            case "app_list":
            case "recents":
            case "app":
                return supplied;
            default:
                return "unknown";
        }
    }

    static void opening(Context c, String pkg, long visit, String supplied) {
        opening(c, pkg, visit, supplied, false);
    }

    /**
     * Admitted openings are stored with minutes -1, which keeps them out of the start times
     * gathered by typical().
     */
    static void admittedOpening(Context c, String pkg, long visit, String supplied) {
        opening(c, pkg, visit, supplied, true);
    }

    private static synchronized void opening(Context c, String pkg, long visit,
                                             String supplied, boolean admitted) {
        if (!valid(pkg, visit)) return;
        SharedPreferences p = store(c);
        String key = "o/" + id(pkg, visit);
        String origin = origin(supplied);
        Event prior = Event.parse(p.getString(key, null));
        // A repeated call for the same visit only upgrades the origin, keeping the first time:
        // "notification" replaces any other origin, and a known origin replaces "unknown". For
        // example, prior "home" then "recents" stays "home", but prior "home" then "notification"
        // becomes "notification".
        if (prior != null) {
            if (!prior.kind.equals(origin)
                    && ("notification".equals(origin)
                        || ("unknown".equals(prior.kind)
                            && !"unknown".equals(origin)))) {
                p.edit().putString(key, new Event(prior.at, prior.day,
                    prior.hour, origin, prior.minutes).encode()).apply();
            }
            return;
        }
        long at = now();
        SharedPreferences.Editor edit = p.edit()
            .putString(key, Event.at(at, origin, admitted ? -1 : 0).encode());

        // "home/" holds the visit of the latest put-down and "reopen/" the first visit opened
        // after it, which record() clears on each put-down.
        long priorHome = p.getLong("home/" + pkg, 0L);
        long reopen = p.getLong("reopen/" + pkg, 0L);
        if (priorHome != 0 && reopen == 0) {
            edit.putLong("reopen/" + pkg, visit);
            // With homeAt at 1000000 and this opening at 1300000, latency is 300000, under the
            // window, so the put-down is marked RETURNED; a missing homeAt gives a latency of the
            // whole wall time and marks nothing.
            long latency = at - p.getLong("homeAt/" + pkg, 0L);
            // Counted immediately rather than on the next refresh.
            if (latency >= 0 && latency < TEN_MINUTES) {
                edit.putInt("out/" + id(pkg, priorHome), RETURNED);
            }
        } else if (reopen != visit) {
            edit.remove("homeAt/" + pkg);
        }
        edit.apply();
    }

    /**
     * Returns 0 when no put-down is recorded or it has been cleared by opening().
     */
    static long lastPutDown(Context c, String pkg) {
        return store(c).getLong("homeAt/" + pkg, 0L);
    }

    /**
     * A missing or malformed chain parses as empty.
     */
    static Chain chain(Context c, String pkg) {
        return Chain.parse(store(c).getString("chain/" + pkg, null));
    }

    static void decision(Context c, String pkg, long visit, Integer minutes,
                         String reason, boolean renewal) {
        // A null minutes value means the app was put down; otherwise it is a grant or a renewal of
        // one.
        String kind = minutes == null ? "home" : renewal ? "renew" : "grant";
        record(c, pkg, visit, kind,
            minutes == null ? 0 : minutes, reason);
    }

    static void returnToSource(Context c, String pkg, long visit) {
        // A "source" decision updates neither the chain nor the put-down entries.
        record(c, pkg, visit, "source", 0, null);
    }

    private static synchronized void record(Context c, String pkg, long visit,
                                            String kind, int minutes,
                                            String reason) {
        if (!valid(pkg, visit)) return;
        SharedPreferences p = store(c);
        String key = "d/" + id(pkg, visit);
        // Only the first decision for a visit is kept.
        if (p.contains(key)) return;
        long at = now();
        SharedPreferences.Editor edit = p.edit()
            .putString(key, Event.at(at, kind, minutes).encode());
        if ("grant".equals(kind) || "renew".equals(kind)) {
            // The chain is updated before the journal is written, so a renewal extends the chain
            // stored by the previous grant.
            Chain next = chain(c, pkg).grant(at, minutes, "renew".equals(kind));
            edit.putString("chain/" + pkg, next.encode())
                .putLong("grant/" + pkg, visit);
            // Reasons are trimmed, inner whitespace collapsed to single spaces and cut to 240
            // characters; blank reasons are not stored.
            String why = reason == null ? "" : reason.trim().replaceAll("\\s+", " ");
            if (!why.isEmpty()) {
                if (why.length() > 240) why = why.substring(0, 240);
                Set<String> old = p.getStringSet(
                    "reasons/" + pkg, Collections.emptySet());
                edit.putStringSet("reasons/" + pkg, reasonSet(old, why, at));
            }
        } else if ("home".equals(kind)) {
            // Only the most recent put-down is tracked.
            edit.putLong("home/" + pkg, visit)
                .putLong("homeAt/" + pkg, at)
                .remove("reopen/" + pkg);
            // The outcome of this put-down can only be judged once the ten-minute window has
            // closed.
            checkAfterWindow(c.getApplicationContext());
        }
        edit.apply();
    }

    static synchronized void finished(Context c, String pkg, long grantVisit) {
        SharedPreferences p = store(c);
        // A non-positive grantVisit falls back to the visit of the latest grant for the package.
        if (grantVisit <= 0) grantVisit = p.getLong("grant/" + pkg, 0L);
        if (!valid(pkg, grantVisit)) return;
        String grant = id(pkg, grantVisit);
        String key = "f/" + grant;
        Event decision = Event.parse(p.getString("d/" + grant, null));
        // The finish is recorded only for a grant or renewal decision, and only once per visit.
        if (decision == null || (!"grant".equals(decision.kind) && !"renew".equals(decision.kind)) || p.contains(key)) return;
        p.edit().putString(key, Event.at(now(), "finished", 0).encode()).apply();
    }

    static List<Reason> reasons(Set<String> saved) {
        List<Reason> result = new ArrayList<>();
        for (String item : saved) {
            // Rows are "count\tlast\ttext"; the split limit of 3 lets the text itself contain
            // tabs.
            String[] f = item.split("\t", 3);
            if (f.length == 3 && !f[2].isEmpty()) {
                try {
                    int count = Integer.parseInt(f[0]);
                    long at = Long.parseLong(f[1]);
                    // Rows with bad numbers or a non-positive count are dropped rather than
                    // failing the whole list.
                    if (count > 0) result.add(new Reason(f[2], count, at));
                } catch (NumberFormatException ignored) {
                    // An invalid local row cannot contaminate later rows.
                }
            }
        }
        // Orders by count descending, then most recent use descending, then text ascending.
        result.sort(Comparator.comparingInt((Reason r) -> r.count).reversed()
            .thenComparing(Comparator.<Reason>comparingLong(r -> r.last).reversed())
            .thenComparing(r -> r.text));
        return result;
    }

    /**
     * Builds a new set rather than changing the stored one; rows that reasons() rejects are left
     * out of it. Example: saved {"2\t100\tbored"}, text "bored", at 500 gives {"3\t500\tbored"}.
     */
    static Set<String> reasonSet(Set<String> saved, String text, long at) {
        Set<String> updated = new HashSet<>();
        int count = 1;
        for (Reason existing : reasons(saved)) {
            if (text.equals(existing.text)) {
                count += existing.count;
                continue;
            }
            updated.add(existing.count + "\t" + existing.last + "\t" + existing.text);
        }
        updated.add(count + "\t" + at + "\t" + text);
        return updated;
    }

    static List<String> commonReasons(Context c, String pkg) {
        List<String> result = new ArrayList<>();
        for (Reason reason : reasons(store(c).getStringSet(
                "reasons/" + pkg, Collections.emptySet()))) {
            result.add(reason.text);
            // Only the three reasons ranked first by reasons() are returned.
            if (result.size() == 3) break;
        }
        return result;
    }

    /**
     * Remember the first documented opening after one device unlock.
     */
    static synchronized void firstAfterUnlock(Context c, String pkg,
                                              long unlockWallMillis) {
        // Keyed by unlock time; the first package reported for an unlock is kept and later ones
        // are ignored, with the package stored as the event kind.
        if (!valid(pkg, unlockWallMillis)) return;
        SharedPreferences p = store(c);
        String key = "u/" + unlockWallMillis;
        if (!p.contains(key)) {
            p.edit().putString(key,
                Event.at(unlockWallMillis, pkg, 0).encode()).apply();
        }
    }

    /** Local start of today and the six preceding calendar days. */
    static long recentStart(long now) {
        ZoneId zone = ZoneId.systemDefault();
        // On a Wednesday afternoon this gives the previous Thursday at local midnight, a window of
        // seven calendar days.
        return Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            .minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    static Suggestion suggestion(Context c) {
        long now = now();
        InsightsUsage usage = InsightsUsage.read(
            c, recentStart(now), now + 1);
        if (usage == null) return null;
        // Packages already chosen as targets in the "pause" preferences are never suggested.
        Set<String> selected = c.getSharedPreferences(
            "pause", Context.MODE_PRIVATE)
            .getStringSet("targets", Collections.emptySet());
        String pkg = bestCandidate(
            usage.opens, usage.openingDays, selected);
        if (pkg == null) return null;
        PackageManager pm = c.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
            return new Suggestion(pkg,
                pm.getApplicationLabel(app).toString(),
                usage.opens.get(pkg), usage.openingDays.get(pkg).size());
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            // An uninstalled or unreadable package yields no suggestion rather than an error.
            return null;
        }
    }

    static String bestCandidate(Map<String, Integer> opens,
                                Map<String, Set<LocalDate>> openingDays,
                                Set<String> selected) {
        // Keeps unselected packages with at least 3 opens, then ranks by opens, by distinct days
        // and by name; e.g. a with 5 opens on 2 days loses to b with 5 opens on 4 days. Each
        // candidate needs an entry in openingDays.
        return opens.keySet().stream()
            .filter(pkg -> !selected.contains(pkg) && opens.get(pkg) >= 3)
            .sorted(Comparator
                .comparingInt((String pkg) -> opens.get(pkg)).reversed()
                .thenComparing(Comparator.comparingInt(
                    (String pkg) -> openingDays.get(pkg).size()).reversed())
                .thenComparing(pkg -> pkg))
            .findFirst()
            .orElse(null);
    }

    static Typical typical(Context c, String pkg) {
        long now = now();
        long from = recentStart(now);
        NavigableSet<Long> starts = new TreeSet<>();
        // Authorization is checked here and again after the archive reads; if it is missing either
        // time, an empty Typical is returned.
        if (!DailyUsage.authorized(c)) return new Typical(0, 0L);
        for (Map.Entry<String, ?> row : store(c).getAll().entrySet()) {
            // Since packages contain no '/', the "/" + pkg suffix matches only this package's
            // opening keys.
            if (!row.getKey().startsWith("o/")
                    || !row.getKey().endsWith("/" + pkg)) continue;
            Event e = Event.parse(row.getValue());
            // Minutes 0 excludes admitted openings, which store -1.
            if (e != null && e.minutes == 0 && e.at >= from) {
                starts.add(e.at);
            }
        }
        InsightsUsage usage = InsightsUsage.read(
            c, from, now + 1, pkg, starts);
        if (usage == null) return new Typical(0, 0L);
        Typical current = usage.typical(pkg);
        // Five samples is the target; fewer are topped up from archived days.
        if (current.samples == 5) return current;

        // Archived sessions must end before the earliest live event so that nothing is counted
        // twice; with no live events the limit is now.
        long before = usage.earliestEvent == Long.MAX_VALUE
            ? now
            : Math.max(recentStart(now), usage.earliestEvent);
        Set<String> storedDays = new HashSet<>(c
            .getSharedPreferences("usageArchive", Context.MODE_PRIVATE)
            .getAll().keySet());
        storedDays.addAll(c
            .getSharedPreferences("transferredUsage", Context.MODE_PRIVATE)
            .getAll().keySet());
        List<LocalDate> days = new ArrayList<>();
        for (String name : storedDays) {
            // Only ten-character names, the yyyy-MM-dd form, are parsed as dates.
            if (name.length() != 10) continue;
            try {
                days.add(LocalDate.parse(name));
            } catch (DateTimeException ignored) {}
        }
        days.sort(Comparator.reverseOrder());
        int missing = 5 - current.samples;
        HistoricalSamples historical =
            new HistoricalSamples(pkg, before, missing);
        HistoryArchive archive = new HistoryArchive(c);
        try {
            for (LocalDate day : days) {
                if (historical.complete()) {
                    break;
                }
                // Stops once enough samples exist and the day is over a day older than the newest
                // one used, since only the adjacent day can hold the first half of a
                // midnight-split session.
                if (historical.earlierThanNeeded(day)) break;
                // At +18:00 a date starts earlier than in any other zone, so this skips only days
                // that start at or after before in every zone.
                if (day.atStartOfDay(ZoneOffset.MAX)
                        .toInstant().toEpochMilli() >= before) continue;
                historical.addDay(archive.read(day));
            }
        } catch (SecurityException e) {
            return new Typical(0, 0L);
        } catch (HistoryArchive.Unavailable ignored) {
            // Archived history is unavailable; keep what was gathered.
        }
        if (!DailyUsage.authorized(c)) return new Typical(0, 0L);

        int samples = current.samples + historical.count();
        long average = samples == 0 ? 0L
            : (current.millis * current.samples + historical.sum()) / samples;
        return new Typical(samples, average);
    }

    /** Today's device time, or -1 when historical analysis is unavailable. */
    static long todayUsage(Context c) {
        try {
            long total = 0;
            for (DayHistory.Entry entry
                    : new HistoryArchive(c).read(LocalDate.now())) {
                total += entry.duration;
            }
            return total;
        } catch (SecurityException | HistoryArchive.Unavailable
                ignored) {
            return -1;
        }
    }

    static long actualSince(Context c, String pkg, long from) {
        long now = now();
        // Returns -1 when from is not positive, lies in the future, predates the seven-day window,
        // or usage access is missing.
        if (from <= 0 || from > now || from < recentStart(now)
                || !DailyUsage.authorized(c)) return -1;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(from)
            .atZone(zone).toLocalDate();
        // Include packages whose split-screen time is attributed to pkg.
        List<SplitFocus.Interval> split =
            SplitFocus.read(c, from, now);
        Set<String> packages = new HashSet<>();
        packages.add(pkg);
        for (SplitFocus.Interval interval : split) {
            if (pkg.equals(interval.focused)) {
                packages.add(interval.original);
            }
        }
        try {
            List<DayHistory.Entry> entries = new DayHistory(
                from, now, packages, day, zone).read(c);
            long total = 0;
            for (DayHistory.Entry entry
                    : HistoryArchive.withLateFocus(entries, split)) {
                // After withLateFocus applies the split intervals, only time attributed to pkg is
                // summed.
                if (pkg.equals(entry.pkg)) total += entry.duration;
            }
            // Access may have been revoked while reading.
            return DailyUsage.authorized(c) ? total : -1;
        } catch (SecurityException | HistoryArchive.Unavailable e) {
            return -1;
        }
    }

    private static void checkAfterWindow(Context app) {
        // The extra second puts the check just past the end of the window.
        scheduleCheck(app, TEN_MINUTES + 1000L);
    }

    private static synchronized void scheduleCheck(Context app, long delay) {
        if (scheduled) return;
        scheduled = true;
        // Posted on the main looper, the work itself then runs on HistoryArchive.worker.
        new Handler(Looper.getMainLooper()).postDelayed(() -> HistoryArchive.worker.execute(() -> {
            synchronized (Insights.class) {
                // Cleared before refresh() so a put-down recorded during the check can post its
                // own check.
                scheduled = false;
            }
            refresh(app);
            long now = now();
            long next = Long.MAX_VALUE;
            for (Map.Entry<String, ?> row : store(app).getAll().entrySet()) {
                if (!row.getKey().startsWith("d/")) continue;
                Event home = Event.parse(row.getValue());
                if (home == null || !"home".equals(home.kind)) continue;
                long end = home.at + TEN_MINUTES;
                // Finds put-downs whose window is still open. Example: put-downs at 0 and 300000
                // and a check at 601000 leave 900000, so the next delay is 900000 - 601000 + 1000
                // = 300000.
                if (home.at <= now && end > now) {
                    next = Math.min(next, end);
                }
            }
            if (next != Long.MAX_VALUE) {
                scheduleCheck(app, next - now + 1000L);
            }
        }), delay);
    }

    static void refresh(Context c) {
        long now = now();
        // Returns without writing when the usage statistics cannot be read.
        InsightsUsage usage = InsightsUsage.read(c,
            recentStart(now), now + 1);
        if (usage == null) return;
        SharedPreferences p = store(c);
        Map<String, ?> current = p.getAll();
        Map<String, String> unlocks = new HashMap<>();
        Map<String, Integer> updates = new HashMap<>();
        for (Map.Entry<Long, String> unlock : usage.unlocks.entrySet()) {
            String k = "k/" + unlock.getKey();
            // New unlocks are stored as "k/<time>" with the unlock's string as the event kind.
            if (!current.containsKey(k)) {
                unlocks.put(k, Event.at(unlock.getKey(),
                    unlock.getValue(), 0).encode());
            }
        }
        for (Map.Entry<String, ?> row : current.entrySet()) {
            String key = row.getKey();
            if (!key.startsWith("d/")) continue;
            String rest = key.substring(2);
            Event decision = Event.parse(row.getValue());
            // Only put-downs without a stored outcome are evaluated again.
            if (decision == null
                    || !"home".equals(decision.kind)
                    || current.containsKey("out/" + rest)) continue;
            int separator = rest.indexOf('/');
            if (separator <= 0) continue;
            // rest is "visit/pkg", so the package follows the first '/'.
            int outcome = usage.homeOutcome(rest.substring(separator + 1),
                decision.at, now);
            if (outcome != UNKNOWN) {
                updates.put("out/" + rest, outcome);
            }
        }
        if (unlocks.isEmpty() && updates.isEmpty()) return;
        // Reading happens outside the lock; the write rechecks authorization and each key, so a
        // RETURNED stored meanwhile by opening() is not overwritten.
        synchronized (Insights.class) {
            if (!DailyUsage.authorized(c)) return;
            SharedPreferences.Editor edit = p.edit();
            for (Map.Entry<String, String> item : unlocks.entrySet()) {
                if (!p.contains(item.getKey())) {
                    edit.putString(item.getKey(), item.getValue());
                }
            }
            for (Map.Entry<String, Integer> item : updates.entrySet()) {
                if (!p.contains(item.getKey())) {
                    edit.putInt(item.getKey(), item.getValue());
                }
            }
            edit.apply();
        }
    }

    static InsightsSummary summary(Context c, LocalDate from, LocalDate to,
                                   Set<String> selected) {
        // Refreshes first so put-down outcomes are current before the raw journal is summarized.
        refresh(c);
        return InsightsSummary.read(store(c).getAll(), from, to,
            selected, now(), DailyUsage.authorized(c));
    }

    /**
     * Stored as "at|day|hour|kind|minutes"; day and hour are fixed in the local zone at recording
     * time. minutes holds granted minutes for grants and renewals, -1 for admitted openings and 0
     * otherwise.
     */
    static final class Event {
        final long at;
        final long day;
        final int hour;
        final String kind;
        final int minutes;

        Event(long at, long day, int hour, String kind, int minutes) {
            this.at = at;
            this.day = day;
            this.hour = hour;
            this.kind = kind;
            this.minutes = minutes;
        }

        static Event at(long time, String kind, int minutes) {
            ZonedDateTime local = Instant.ofEpochMilli(time)
                .atZone(ZoneId.systemDefault());
            return new Event(time, local.toLocalDate().toEpochDay(),
                local.getHour(), kind, minutes);
        }

        String encode() {
            return at + "|" + day + "|" + hour + "|" + kind + "|" + minutes;
        }

        static Event parse(Object value) {
            if (!(value instanceof String)) return null;
            // The -1 limit keeps empty fields, so exactly five fields are required.
            String[] f = ((String) value).split("\\|", -1);
            if (f.length != 5) return null;
            try {
                Event event = new Event(Long.parseLong(f[0]),
                    Long.parseLong(f[1]), Integer.parseInt(f[2]), f[3],
                    Integer.parseInt(f[4]));
                // Rejects non-positive times and hours outside 0 to 23; non-string values such as
                // outcome ints give null above.
                return event.at > 0 && event.hour >= 0 && event.hour < 24
                    ? event : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Tracks a grant and its renewals: when it started, the first grant, the total planned minutes
     * and how many renewals followed.
     */
    static final class Chain {
        final long startedAt;
        final int initialMinutes;
        final long plannedMinutes;
        final int renewals;

        Chain(long startedAt, int initialMinutes, long plannedMinutes,
              int renewals) {
            this.startedAt = startedAt;
            this.initialMinutes = initialMinutes;
            this.plannedMinutes = plannedMinutes;
            this.renewals = renewals;
        }

        static Chain empty() {
            return new Chain(0, 0, 0, 0);
        }

        static Chain parse(String value) {
            if (value == null) return empty();
            // Stored as "startedAt/initial/planned/renewals"; a wrong field count or bad number
            // gives an empty chain, so the next renewal starts a new one.
            String[] f = value.split("/", -1);
            try {
                return f.length == 4 ? new Chain(Long.parseLong(f[0]),
                    Integer.parseInt(f[1]), Long.parseLong(f[2]),
                    Integer.parseInt(f[3])) : empty();
            } catch (NumberFormatException e) {
                return empty();
            }
        }

        String encode() {
            return startedAt + "/" + initialMinutes + "/"
                + plannedMinutes + "/" + renewals;
        }

        Chain grant(long at, int minutes, boolean renewal) {
            // Non-positive minutes become -1, and once any grant in a chain is -1 the planned
            // total stays -1.
            int effective = minutes <= 0 ? -1 : minutes;
            // Example: grant 15 at T gives (T,15,15,0), a renewal of 10 gives (T,15,25,1), and a
            // renewal of 0 gives (T,15,-1,2).
            if (!renewal || startedAt <= 0) {
                return new Chain(at, effective, effective, 0);
            }
            return new Chain(startedAt, initialMinutes, plannedMinutes < 0
                || effective < 0 ? -1 : plannedMinutes + effective,
                renewals + 1);
        }
    }

    static final class Reason {
        final String text;
        final int count;
        /**
         * Wall time of the most recent use of this text.
         */
        final long last;

        Reason(String text, int count, long last) {
            this.text = text;
            this.count = count;
            this.last = last;
        }
    }

    static final class Suggestion {
        final String pkg;
        final String label;
        final int openings;
        final String reason;

        Suggestion(String pkg, String label, int openings, int days) {
            this.pkg = pkg;
            this.label = label;
            this.openings = openings;
            // Builds a short display sentence from the opening count and the number of distinct
            // days.
            reason = "近 7 天打开 " + openings + " 次，分布在 " + days + " 天。";
        }
    }

    static final class Typical {
        /**
         * Number of sessions averaged; 0 with average 0 when nothing could be measured.
         */
        final int samples;
        final long millis;

        Typical(int samples, long millis) {
            this.samples = samples;
            this.millis = millis;
        }
    }

    /**
     * Collects whole sessions from archived days, newest first.  A session
     * split at local midnight is joined with its part from the previous
     * day; sessions ending exactly at {@code before} are left to the live
     * measurement.
     */
    static final class HistoricalSamples {
        final String pkg;
        final long before;
        final int limit;
        /**
         * Start of the last session added, the earliest so far, so that its part from the previous
         * day can be joined.
         */
        long newestStart = -1;
        LocalDate newestDay;
        /**
         * True when that session began exactly at local midnight, so the previous day may hold its
         * first part.
         */
        private boolean possibleMidnight;
        int count;
        long total;

        HistoricalSamples(String pkg, long before, int limit) {
            this.pkg = pkg;
            this.before = before;
            this.limit = limit;
        }

        void addDay(List<DayHistory.Entry> entries) {
            // Walks the entries backwards, so with entries in time order the newest sessions come
            // first.
            for (int i = entries.size() - 1; i >= 0; i--) {
                DayHistory.Entry entry = entries.get(i);
                if (!pkg.equals(entry.pkg) || entry.duration <= 0
                        || entry.end > before) {
                    continue;
                }
                // A previous-day entry ending exactly where the last session began is its first
                // half: e.g. 20 minutes ending at midnight plus 5 minutes after it add up to one
                // 25-minute sample.
                if (entry.end == newestStart && newestDay != null
                        && entry.day.plusDays(1).equals(newestDay)) {
                    total += entry.duration;
                } else {
                    // Once the limit is reached new sessions stop, but a pending midnight half is
                    // still joined above.
                    if (count >= limit) return;
                    // Sessions ending exactly at before belong to the live measurement.
                    if (entry.end == before) continue;
                    count++;
                    total += entry.duration;
                }
                newestStart = entry.start;
                newestDay = entry.day;
                possibleMidnight = entry.start == entry.day
                    .atStartOfDay(entry.zone).toInstant().toEpochMilli();
            }
        }

        boolean complete() {
            // Even with enough samples, a last session that began at midnight keeps collection
            // open for its earlier half.
            return count >= limit && (newestDay == null
                || !possibleMidnight);
        }

        boolean earlierThanNeeded(LocalDate day) {
            // Days more than one day older than the last day used cannot hold that half.
            return count >= limit && newestDay != null
                && day.isBefore(newestDay.minusDays(1));
        }

        int count() {
            return count;
        }

        long sum() {
            return total;
        }
    }

}
