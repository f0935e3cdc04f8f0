/*
 * Notification listener that records clicks on notifications from apps in the pause store's
 * targets into a static NoticeBuffer, then notifies Gate. Other code takes a recorded click by
 * target and launch time or discards clicks up to a cutoff. Because the buffer is static, the
 * service and those callers share it. A delayed runnable on the main looper expires clicks once
 * they are older than NoticeBuffer.RECENT_MS. granted() reports whether this listener has
 * notification access.
 */
package studio.selderia.pause;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Collections;

public class MediaAccess extends NotificationListenerService {
    private static final NoticeBuffer NOTICES = new NoticeBuffer();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expireClick =
            () -> NOTICES.discardBefore(SystemClock.uptimeMillis() - NoticeBuffer.RECENT_MS);

    @Override
    public void onNotificationRemoved(StatusBarNotification notification,
            RankingMap ranking, int reason) {
        // Only removals caused by a user click are recorded.
        if (reason != REASON_CLICK) return;
        String target = notification.getPackageName();
        long now = SystemClock.uptimeMillis();
        // The pending expiry is cancelled; it is rescheduled below only when a new click is
        // recorded.
        handler.removeCallbacks(expireClick);
        if (!getSharedPreferences("pause", MODE_PRIVATE)
                .getStringSet("targets", Collections.emptySet()).contains(target)) {
            // A click on any non-target app discards every buffered click up to now.
            NOTICES.discardBefore(now);
            return;
        }
        Bundle extras = notification.getNotification().extras;
        if (extras == null) extras = Bundle.EMPTY;
        String title = NoticeBuffer.preview(extras.getCharSequence(Notification.EXTRA_TITLE));
        // Big text is preferred, and plain text is used when the big-text preview is null.
        String content = NoticeBuffer.preview(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        if (content == null) {
            content = NoticeBuffer.preview(extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        NOTICES.clicked(target, title, content, now);
        // When this runs, its cutoff is at least now + 1, so it is already past this click's time.
        handler.postAtTime(expireClick, now + NoticeBuffer.RECENT_MS + 1);
        Gate.onNoticeClicked(target);
    }

    static NoticeBuffer.Entry takeClickedNotice(String target, long launchedAt) {
        return NOTICES.take(target, launchedAt);
    }

    static void discardClicksThrough(long cutoff) {
        NOTICES.discardBefore(cutoff);
    }

    @Override
    public void onListenerDisconnected() {
        handler.removeCallbacks(expireClick);
        // A cutoff of Long.MAX_VALUE clears every buffered click.
        NOTICES.discardBefore(Long.MAX_VALUE);
        super.onListenerDisconnected();
    }

    static boolean granted(Context context) {
        ComponentName listener = new ComponentName(context, MediaAccess.class);
        // From API 27 the NotificationManager answers directly. Earlier versions read the
        // colon-separated component list from the secure setting.
        if (Build.VERSION.SDK_INT >= 27) {
            return context.getSystemService(NotificationManager.class)
                    .isNotificationListenerAccessGranted(listener);
        }
        String flattened = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (flattened != null) for (String value : flattened.split(":")) {
            if (listener.equals(ComponentName.unflattenFromString(value))) return true;
        }
        return false;
    }
}
