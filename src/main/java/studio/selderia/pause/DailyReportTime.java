/*
 * Computes the epoch-millisecond moment of a daily report at a fixed minute of the local calendar
 * day, and picks which day's moment to schedule next. plan works out today's date from now in the
 * given zone, then prefers a still-unsent earlier slot, then today's slot, then the first later
 * day the sent predicate does not report as already sent.
 */
package studio.selderia.pause;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.function.Predicate;

/** 把日报时点固定到用户日历日的某一分钟，按时区换算为时间戳。 */
final class DailyReportTime {
    /**
     * 23 × 60 = 1380, which is 23:00.
     */
    static final int DEFAULT_MINUTE = 23 * 60;

    static final class Slot {
        final LocalDate day;
        final long at;

        Slot(LocalDate day, long at) {
            this.day = day;
            this.at = at;
        }

        boolean same(Slot other) {
            return other != null && at == other.at && day.equals(other.day);
        }
    }

    static Slot on(LocalDate day, int minute, ZoneId zone) {
        // The minute is split into hour and minute, e.g. 1380 → 23:00; values outside 0..1439 make
        // LocalTime.of throw.
        long at = day.atTime(LocalTime.of(minute / 60, minute % 60))
                     .atZone(zone).toInstant().toEpochMilli();
        return new Slot(day, at);
    }

    static Slot plan(long now, ZoneId zone, int minute,
                     Slot previous, Predicate<LocalDate> sent) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        Slot usual = on(today, minute, zone);
        if (previous != null && previous.at <= now && !sent.test(previous.day)) {
            // Example: previous is 23:00 yesterday and now is 23:30 today, so today's 23:00 has
            // passed too and is preferred over yesterday's.
            boolean yesterday = previous.day.isBefore(today)
                    && usual.at <= now && previous.at < usual.at;
            // Otherwise a due, unsent slot is kept while no more than 26 hours old, e.g. yesterday
            // 23:00 at 22:00 today.
            if (!yesterday && now - previous.at <= 26L * 3600_000L) return previous;
            // 今天的时点已过且未发送时补今天，否则按常规时点排期。
            if (usual.at <= now && !sent.test(today)) return usual;
        }
        // A slot exactly at now still counts as upcoming.
        if (usual.at >= now && !sent.test(today)) return usual;
        LocalDate next = today.plusDays(1);
        while (sent.test(next)) next = next.plusDays(1);
        return on(next, minute, zone);
    }

    private DailyReportTime() {}
}
