package studio.selderia.pause;

import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Usage days brought in by a backup import, kept in "transferredUsage" beside the device's own. */
final class TransferHistory {
    /** One row [pkg, start, end, duration, reason, zone id] per entry, as HistoryArchive.decode reads it. */
    static String encode(List<DayHistory.Entry> rows) {
        JSONArray out = new JSONArray();
        for (DayHistory.Entry e : rows)
            out.put(new JSONArray().put(e.pkg).put(e.start).put(e.end).put(e.duration)
                    .put(e.reason).put(e.zone.getId()));
        return out.toString();
    }

    /** The day's own rows merged with the rows an import stored for it. */
    static List<DayHistory.Entry> include(Context context, LocalDate day, List<DayHistory.Entry> local) {
        String raw = context.getSharedPreferences("transferredUsage", Context.MODE_PRIVATE)
                .getString(day.toString(), null);
        if (raw == null) return local;
        try { return merge(local, HistoryArchive.decode(raw, day, ZoneId.systemDefault())); }
        catch (JSONException corrupt) { return local; }
    }

    /**
     * Both sides in start order; a row that overlaps the last kept row of its package extends it
     * by the part past its end, so a row held twice counts once. Rows that only touch stay apart.
     */
    static List<DayHistory.Entry> merge(List<DayHistory.Entry> left, List<DayHistory.Entry> right) {
        List<DayHistory.Entry> all = new ArrayList<>(left);
        all.addAll(right);
        all.sort(Comparator.comparingLong(e -> e.start));
        List<DayHistory.Entry> out = new ArrayList<>();
        Map<String, Integer> last = new HashMap<>();
        for (DayHistory.Entry e : all) {
            Integer index = last.get(e.pkg);
            DayHistory.Entry kept = index == null ? null : out.get(index);
            if (kept == null || e.start >= kept.end) {
                last.put(e.pkg, out.size());
                out.add(e);
                continue;
            }
            long end = Math.max(kept.end, e.end);
            DayHistory.Entry joined = new DayHistory.Entry(e.pkg, kept.start, end, kept.sessionStart, kept.day, kept.zone);
            joined.duration = kept.duration + Math.min(e.duration, end - kept.end);
            joined.reason = kept.reason || e.reason;
            out.set(index, joined);
        }
        return out;
    }
}
