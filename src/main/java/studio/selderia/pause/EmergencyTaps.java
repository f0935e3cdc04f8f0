/*
 * Counts rapid taps; five taps, each within 600 ms of the one before, complete the sequence, and
 * then counting starts over.
 */
package studio.selderia.pause;

final class EmergencyTaps {
    static final long MAX_INTERVAL_MS = 600;
    private static final int REQUIRED_TAPS = 5;
    private int taps;
    private long previous;

    /** 返回仍需点按次数；0 表示已达到所需次数。 */
    int tap(long now) {
        // A gap over 600 ms, or a clock that went backwards, restarts the count with this tap as
        // the first.
        if (taps == 0 || now < previous || now - previous > MAX_INTERVAL_MS)
            taps = 0;
        previous = now;
        taps++;
        if (taps < REQUIRED_TAPS) return REQUIRED_TAPS - taps;
        taps = 0;
        return 0;
    }
}
