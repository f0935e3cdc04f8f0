package studio.selderia.pause;

import android.content.Context;

import java.time.LocalDate;
import java.util.List;

// SKELETON: issue 6
final class TransferHistory {
    static String encode(List<DayHistory.Entry> rows) { return "[]"; }

    static List<DayHistory.Entry> include(Context context, LocalDate day, List<DayHistory.Entry> local) { return local; }

    static List<DayHistory.Entry> merge(List<DayHistory.Entry> left, List<DayHistory.Entry> right) { return left; }
}
