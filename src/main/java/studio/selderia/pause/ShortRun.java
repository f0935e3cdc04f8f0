/*
 * Makes a single pass over the timeline. Each short entry without a reason extends the current
 * run's lastEnd and count, while any other item is copied through and ends that run. Runs are
 * keyed by firstStart, which is what the expanded set is matched against.
 */
package studio.selderia.pause;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// 把连续的短暂使用（不足一分钟且没有 reason）折叠为一行；展开时在其后列出原始记录。
final class ShortRun {
    final long firstStart;
    final ZoneId zone;
    long lastEnd;
    int count;

    private ShortRun(DayHistory.Entry first) {
        firstStart = first.start;
        zone = first.zone;
    }

    static List<Object> fold(List<Object> timeline, Set<Long> expanded) {
        List<Object> rows = new ArrayList<>();
        ShortRun run = null;
        for (Object item : timeline) {
            if (!(item instanceof DayHistory.Entry entry)
                || entry.duration >= 60_000 || entry.reason) {
                run = null;
                rows.add(item);
            } else {
                if (run == null) {
                    run = new ShortRun(entry);
                    rows.add(run);
                }
                // For example, three consecutive short entries give one row with count 3, spanning
                // from the first start to the third end.
                run.lastEnd = entry.end;
                run.count++;
                if (expanded.contains(run.firstStart))
                    rows.add(entry);
            }
        }
        return rows;
    }
}
