/*
 * Adds up the target package's foreground time since midnight and counts its openings, driven by
 * resume, pause and interruption callbacks. since marks the start of the current foreground
 * stretch (−1 when none), total holds time already closed, and sameOpening stops resumes within
 * one visit from counting twice.
 */
package studio.selderia.pause;

import java.util.Objects;

/** 只统计目标 App 的前台时长与打开次数。 */
final class FocusedUsage {
    private final String target;
    private final long midnight;
    private long total, since = -1;
    private String focusedActivity;
    private int opens;
    private boolean sameOpening;

    FocusedUsage(String target, long midnight) {
        this.target = target;
        this.midnight = midnight;
    }

    /** interventionActivity 为 Pause 拦截页时，不结束当前这次打开。 */
    void resumed(String pkg, String activity, long at, boolean interventionActivity) {
        if (target.equals(pkg)) {
            // Switching between the target's own activities keeps the stretch running.
            if (since < 0) since = at;
            focusedActivity = activity;
            // Visits that started before midnight are not counted, e.g. an opening at 23:58 still
            // running at 00:05.
            if (!sameOpening && at >= midnight) opens++;
            sameOpening = true;
        } else {
            close(at);
            // Leaving for the intervention page keeps sameOpening set, so coming back does not
            // count a new opening.
            if (!interventionActivity) sameOpening = false;
        }
    }

    void paused(String pkg, String activity, long at) {
        if (target.equals(pkg) && Objects.equals(focusedActivity, activity)) close(at);
    }

    void interrupted(long at) {
        close(at);
        sameOpening = false;
    }

    /** 事件流中断：丢弃未结束的时段，下一次恢复开新会话。 */
    void unknownEnd() {
        since = -1;
        focusedActivity = null;
        sameOpening = false;
    }

    int openings() { return opens; }

    long durationAt(long now) {
        // The open stretch is clipped to midnight. Example: since 23:50 and now 00:30 adds 30
        // minutes.
        return total + (since >= 0
                ? Math.max(0, now - Math.max(midnight, since)) : 0);
    }

    private void close(long at) {
        total = durationAt(at);
        since = -1;
        focusedActivity = null;
    }
}
