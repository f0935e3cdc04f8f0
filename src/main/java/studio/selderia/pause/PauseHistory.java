/*
 * Counts pause outcomes, where the user either left or continued, per day and per package in
 * SharedPreferences integer keys, and rebuilds them for a date range. record writes a day key and
 * a package key together. read scans all stored entries, filters them by key shape and date, and
 * folds them into per-day totals, per-day and overall per-package counts, and an unattributed
 * remainder. forDay and forSelection then answer queries for a set of packages, or for everything
 * when the set is empty.
 */
package studio.selderia.pause;

import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PauseHistory {
    static final class Counts {
        long left;
        long continued;

        long total() { return left + continued; }
        /**
         * enter counts as continued and anything else as left.
         */
        void add(boolean enter, int n) { if (enter) continued += n; else left += n; }
        void add(Counts other) { left += other.left; continued += other.continued; }
    }

    final Map<String, Counts> byPackage = new HashMap<>();
    final Counts unattributed = new Counts();
    private final Map<String, Day> byDay = new HashMap<>();

    private static final class Day {
        final Map<String, Counts> byPackage = new HashMap<>();
        final Counts total = new Counts();
        final Counts attributed = new Counts();
    }

    static void record(SharedPreferences p, LocalDate day, String pkg, boolean enter) {
        // Keys are the ISO date followed by .enter or .leave, and a second key adds .package; both
        // are incremented in one edit.
        String base = day + (enter ? ".enter" : ".leave");
        p.edit().putInt(base, p.getInt(base, 0) + 1)
           .putInt(base + "." + pkg, p.getInt(base + "." + pkg, 0) + 1)
           .apply();
    }

    static PauseHistory read(Map<String, ?> raw, LocalDate firstInclusive, LocalDate endExclusive) {
        PauseHistory history = new PauseHistory();
        String first = firstInclusive.toString();
        String endEx = endExclusive.toString();
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            String key = entry.getKey();
            // yyyy-MM-dd.enter|leave, optionally followed by .package
            if (key.length() < 16 || key.charAt(10) != '.'
                    || !(entry.getValue() instanceof Integer)) continue;
            String day = key.substring(0, 10);
            // ISO dates compare as strings in date order, so the range check needs no parsing.
            if (day.compareTo(first) < 0 || day.compareTo(endEx) >= 0) continue;
            String tail = key.substring(11);
            // Only the first dot after the action splits, so a package name with dots such as a.b
            // stays whole.
            int dot = tail.indexOf('.');
            String action = dot < 0 ? tail : tail.substring(0, dot);
            boolean enter = action.equals("enter");
            if (!enter && !action.equals("leave")) continue;
            int n = (Integer) entry.getValue();
            if (n <= 0) continue;
            String pkg = dot < 0 ? null : tail.substring(dot + 1);
            if (pkg != null && pkg.isEmpty()) continue;

            Day d = history.byDay.get(day);
            if (d == null) {
                // Parsing happens once per new day string and drops keys whose first ten
                // characters are not a real date.
                try { LocalDate.parse(day); } catch (DateTimeParseException ignored) { continue; }
                d = new Day();
                history.byDay.put(day, d);
            }
            if (pkg == null) {
                d.total.add(enter, n);
            } else {
                d.attributed.add(enter, n);
                d.byPackage.computeIfAbsent(pkg, ignored -> new Counts()).add(enter, n);
                history.byPackage.computeIfAbsent(pkg, ignored -> new Counts()).add(enter, n);
            }
        }
        // A day's total is never below its attributed part; the remainder counts as unattributed.
        for (Day d : history.byDay.values()) {
            // Example: a total of 3 left with 5 attributed becomes 5 and adds nothing
            // unattributed; a total of 7 adds 2.
            d.total.left = Math.max(d.total.left, d.attributed.left);
            d.total.continued = Math.max(d.total.continued, d.attributed.continued);
            history.unattributed.left += d.total.left - d.attributed.left;
            history.unattributed.continued += d.total.continued - d.attributed.continued;
        }
        return history;
    }

    Counts forDay(LocalDate day, Set<String> packages) {
        Day d = byDay.get(day.toString());
        if (d == null) return new Counts();
        // An empty set means all packages: the day's total, copied into a fresh Counts so callers
        // cannot alter stored data.
        if (!packages.isEmpty()) return selected(d.byPackage, packages);
        Counts exact = new Counts();
        exact.add(d.total);
        return exact;
    }

    Counts forSelection(Set<String> packages) {
        if (!packages.isEmpty()) return selected(byPackage, packages);
        Counts exact = new Counts();
        // Sums day totals, which include unattributed pauses, while the package path only sees
        // attributed ones.
        for (Day d : byDay.values()) exact.add(d.total);
        return exact;
    }

    private static Counts selected(Map<String, Counts> source, Set<String> packages) {
        Counts selected = new Counts();
        for (String pkg : packages) {
            Counts c = source.get(pkg);
            // Packages with no records add nothing.
            if (c != null) selected.add(c);
        }
        return selected;
    }
}
