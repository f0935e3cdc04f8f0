/*
 * Turns session time into a per-minute key and a Chinese status string. For the time left, it
 * picks one of three forms: a bare seconds count, hours and minutes, or minutes with zero-padded
 * seconds.
 */
package studio.selderia.pause;

// 提醒的计时规则：
// 1. mark 按已用整分钟计数，同一分钟内结果相同，可用来防止重复提醒
// 2. 结束前只逐秒倒数最后 20 秒
// 3. 秒数向上取整，结束前 1000ms 仍显示“还有 1 秒”，而不是过早变成 0 秒
final class Reminder {
    private Reminder() {}

    static long mark(long usedMillis) {
        return usedMillis / 60_000;
    }

    static String text(long leftMillis) {
        long seconds = (leftMillis + 999) / 1000;
        if (leftMillis <= 20_000)
            return "还有 " + seconds + " 秒结束";
        if (leftMillis > 3_600_000) {
            long hours = seconds / 3600;
            long minutes = seconds % 3600 / 60;
            return "还剩 " + hours + " 小时 " + minutes + " 分";
        }
        // For example, 125_000 ms rounds up to 125 s and gives "还剩 2 分 05 秒"; exactly 3_600_000 ms
        // still falls here as "60 分 00 秒".
        long remaining = seconds % 60;
        return "还剩 " + seconds / 60 + " 分 " + (remaining < 10 ? "0" : "") + remaining + " 秒";
    }
}
