package studio.selderia.pause;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A granted visit that stepped away to the launcher or the default SMS app, so it can carry on
 * when its owner comes back in time, and the recent entertainment openings. Times are
 * elapsedRealtime.
 */
final class VisitWindow {
    /** SessionLength promises "30 秒内从短信返回可继续". */
    private static final long DETOUR_MS = 30_000;
    private static final long ENTERTAINMENT_MS = 5 * 60_000;

    String owner;
    boolean unlimited;
    String reason;
    boolean sawSms;
    private long until;
    private final Map<String, Long> opened = new HashMap<>();

    void depart(String owner, boolean unlimited, String reason, long now) {
        this.owner = owner;
        this.unlimited = unlimited;
        this.reason = reason;
        sawSms = false;
        until = now + DETOUR_MS;
    }

    /** Launcher windows keep the detour, SMS windows mark it, any other window ends it. */
    void through(boolean home, boolean sms, long now) {
        if (owner == null) return;
        if (now >= until || !home && !sms) clearDetour();
        else if (sms) sawSms = true;
    }

    long left(long now) {
        return owner == null ? 0 : Math.max(0, until - now);
    }

    boolean returning(String pkg, long now) {
        return pkg.equals(owner) && sawSms && now < until;
    }

    void clearDetour() {
        owner = null;
        unlimited = false;
        reason = null;
        sawSms = false;
        until = 0;
    }

    /** A deadline passed while the app was away makes a known reopening start afresh. */
    static boolean staleOnReturn(long until, long away, long entered, boolean knownOpening) {
        return knownOpening && until > 0 && away >= 0 && until <= entered;
    }

    static boolean newAdmittedVisit(long deadline, long now, boolean firstWindow, boolean restored,
                                    boolean returnedAfterDetour) {
        return deadline > now && !firstWindow && !restored && !returnedAfterDetour;
    }

    /** Different entertainment apps opened in the last 5 minutes, this one included. */
    int entertainment(String pkg, long now) {
        for (Iterator<Long> at = opened.values().iterator(); at.hasNext(); )
            if (now - at.next() >= ENTERTAINMENT_MS) at.remove();
        opened.put(pkg, now);
        return opened.size();
    }
}
