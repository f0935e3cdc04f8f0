/*
 * Keeps a 25-minute focus countdown in the "pause" preferences. start stores a deadline on the
 * elapsed-realtime clock, a wall-clock deadline and the boot count; remaining picks which deadline
 * applies; stop removes all three.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

/** 专注倒计时，截止时间保存在 SharedPreferences 中。 */
final class FocusMode {
    static final long LENGTH = 25 * 60 * 1000;
    static final String UNTIL = "focus.until";
    private static final String BOOT = "focus.boot";
    private static final String WALL = "focus.wall";

    private static int boot(Context context) {
        // Returns -1 when the setting is unavailable.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    static void start(Context context) {
        // 同时记录墙钟截止时间，供重启后回退使用。
        context.getSharedPreferences("pause", Context.MODE_PRIVATE).edit()
                .putInt(BOOT, boot(context))
                .putLong(WALL, System.currentTimeMillis() + LENGTH)
                .putLong(UNTIL, SystemClock.elapsedRealtime() + LENGTH)
                .apply();
    }

    /** 跨进程恢复时保持同一 ELAPSED deadline；跨重启则用保存的墙钟锚点。 */
    static long remaining(Context context) {
        SharedPreferences state = context.getSharedPreferences("pause", Context.MODE_PRIVATE);
        if (!state.contains(UNTIL)) return 0;
        // On the same boot the elapsed clock is used, which wall-clock changes do not affect.
        // After a reboot that clock has restarted, so the wall-clock deadline is used instead.
        long left = state.getInt(BOOT, -2) == boot(context)
                ? state.getLong(UNTIL, 0) - SystemClock.elapsedRealtime()
                : state.getLong(WALL, 0) - System.currentTimeMillis();
        // Clamping keeps the result within 0..25 minutes, e.g. a wall clock set back an hour still
        // gives at most 25 minutes.
        return Math.max(0, Math.min(LENGTH, left));
    }

    static void stop(Context context) {
        context.getSharedPreferences("pause", Context.MODE_PRIVATE).edit()
                .remove(UNTIL).remove(BOOT).remove(WALL).apply();
    }
}
