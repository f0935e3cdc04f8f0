package studio.selderia.pause;

/**
 * Finds the first launchable app opened after each unlock. Its window may come just before the
 * ACTION_USER_PRESENT broadcast, or after it. Times are elapsedRealtime unless named wall.
 */
final class UnlockWindow {
    /** How long before the broadcast an app window still counts as opened after the unlock. */
    private static final long EARLY_MS = 5_000;

    private boolean screenWasOff;
    private String early;
    private long earlyAt;
    private long unlockWall;

    void screenOff() {
        screenWasOff = true;
        early = null;
        unlockWall = 0;
    }

    String present(long wallMillis, long now) {
        String first = early;
        early = null;
        screenWasOff = false;
        if (first != null && now - earlyAt <= EARLY_MS) return first;
        unlockWall = wallMillis;
        return null;
    }

    long window(String pkg, long now) {
        long unlock = unlockWall;
        unlockWall = 0;
        if (unlock == 0 && screenWasOff && early == null) {
            early = pkg;
            earlyAt = now;
        }
        return unlock;
    }
}
