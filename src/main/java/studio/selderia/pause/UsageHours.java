package studio.selderia.pause;

// SKELETON: issue 5
final class UsageHours {
    static void add(long[] buckets, DayHistory.Entry e) {}
}
