/*
 * Turns the raw usage event stream into callbacks about which activity is visibly in the
 * foreground. It keeps the last resumed package and activity plus the screen-interactive and
 * keyguard flags. Activity callbacks fire only while the screen is on and unlocked; when
 * visibility changes it reports an interruption or resumes the remembered activity. Shutdown
 * reports an interruption and startup reports unknownEnd, and both clear the remembered activity.
 */
package studio.selderia.pause;

import android.app.usage.UsageEvents;

import java.util.Objects;

/**
 * 把 UsageEvents 回放为前台 Activity 的进入、离开与中断；熄屏或锁屏期间视为不可见。
 */
final class ForegroundEvents {
    static final String DREAM_ACTIVITY = "android.service.dreams.DreamActivity";

    interface Listener {
        void resumed(String pkg, String activity, long at);
        void paused(String pkg, String activity, long at);
        /** 前台被中断（熄屏、锁屏、屏保或关机）。 */
        void interrupted(long at);
        /**
         * Optional; only listeners that need pauses without a matching resume override it.
         */
        default void unmatchedPause(String pkg, long at) {}
        /** 设备重新启动，此前的前台状态不再可信。 */
        void unknownEnd();
    }

    private final Listener listener;
    /**
     * Replay starts by assuming the screen is on and unlocked.
     */
    private boolean interactive = true;
    private boolean unlocked = true;
    private String currentPackage;
    private String currentActivity;

    ForegroundEvents(Listener listener) { this.listener = listener; }

    void read(UsageEvents events) {
        // One Event object is reused for every event.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            accept(event.getEventType(), event.getPackageName(),
                   event.getClassName(), event.getTimeStamp());
        }
    }

    void accept(int type, String pkg, String activity, long at) {
        // Visibility before this event decides whether callbacks fire for it.
        boolean oldVisible = interactive && unlocked;
        switch (type) {
            case UsageEvents.Event.ACTIVITY_RESUMED: {
                // 屏保出现等同于离开前台。
                if (DREAM_ACTIVITY.equals(activity)) {
                    currentPackage = null;
                    currentActivity = null;
                    if (oldVisible) listener.interrupted(at);
                    return;
                }
                // The activity is remembered even while hidden so it can be resumed once the
                // screen becomes visible.
                currentPackage = pkg;
                currentActivity = activity;
                if (oldVisible) listener.resumed(pkg, activity, at);
                return;
            }
            case UsageEvents.Event.ACTIVITY_PAUSED:
            case UsageEvents.Event.ACTIVITY_STOPPED: {
                // Only a pause or stop of the remembered activity ends it; a stop that follows its
                // pause no longer matches and is ignored.
                if (Objects.equals(currentPackage, pkg) &&
                        Objects.equals(currentActivity, activity)) {
                    if (oldVisible) listener.paused(pkg, activity, at);
                    currentPackage = null;
                    currentActivity = null;
                } else if (oldVisible && currentPackage == null
                        && type == UsageEvents.Event.ACTIVITY_PAUSED
                        && !DREAM_ACTIVITY.equals(activity)) {
                    // Reported only while visible, with no remembered activity, for PAUSED events
                    // that are not the screensaver.
                    listener.unmatchedPause(pkg, at);
                }
                return;
            }
            // The four screen and keyguard cases break, rather than return, so they reach the
            // visibility check below.
            case UsageEvents.Event.SCREEN_INTERACTIVE: interactive = true; break;
            case UsageEvents.Event.SCREEN_NON_INTERACTIVE: interactive = false; break;
            case UsageEvents.Event.KEYGUARD_SHOWN: unlocked = false; break;
            case UsageEvents.Event.KEYGUARD_HIDDEN: unlocked = true; break;
            case UsageEvents.Event.DEVICE_SHUTDOWN: {
                // Shutdown interrupts even when the screen is already hidden.
                listener.interrupted(at);
                currentPackage = null;
                currentActivity = null;
                return;
            }
            case UsageEvents.Event.DEVICE_STARTUP: {
                listener.unknownEnd();
                currentPackage = null;
                currentActivity = null;
                // After startup the device is again assumed visible, with nothing in the
                // foreground.
                interactive = true;
                unlocked = true;
                return;
            }
            default: return;
        }
        // 屏幕与锁屏状态变化时，按可见性的翻转中断或恢复当前 Activity。
        boolean visible = interactive && unlocked;
        if (oldVisible && !visible) listener.interrupted(at);
        // Example: X is remembered, the screen turns off at t1, giving interrupted(t1); once it is
        // interactive and the keyguard hides at t2, resumed(X, …, t2) is sent.
        if (!oldVisible && visible && currentPackage != null)
            listener.resumed(currentPackage, currentActivity, at);
    }
}
