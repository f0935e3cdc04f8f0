package studio.selderia.pause;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/** Spreads an entry over the local hours of its day. */
final class UsageHours {
    /**
     * Splits [start, end) at the hour boundaries of e.zone and adds each part that falls on e.day
     * to its hour. The parts are scaled to e.duration, which is less than end - start after joins.
     */
    static void add(long[] buckets, DayHistory.Entry e) {
        long span = e.end - e.start;
        for (long at = e.start; at < e.end; ) {
            ZonedDateTime local = ZonedDateTime.ofInstant(Instant.ofEpochMilli(at), e.zone);
            long next = Math.min(e.end, local.truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli());
            // Scaling the offsets rather than each part keeps the parts summing to the duration.
            long part = (next - e.start) * e.duration / span - (at - e.start) * e.duration / span;
            if (local.toLocalDate().equals(e.day)) buckets[local.getHour()] += part;
            at = next;
        }
    }
}
