package studio.selderia.pause;

import java.util.Locale;

/**
 * Remembers the surface in front just before a target appeared: the launcher's home, app list or
 * recents, SystemUI, or a launchable app with the last tap in it. Times are AccessibilityEvent
 * times on the SystemClock.uptimeMillis clock.
 */
final class LaunchOrigin {
    enum Kind { HOME, APP_LIST, RECENTS, OTHER_APP, NOTIFICATION, UNKNOWN }

    /** A surface last seen or tapped longer ago than this tells nothing about an opening. */
    static final long FRESH_MS = 3_000;

    private static final String[] RECENTS_WORDS = {"recent apps", "recents", "overview",
            "最近任务", "最近使用", "最近应用", "多任务", "概览"};
    private static final String[] APP_LIST_WORDS = {"apps list", "all apps", "app drawer",
            "应用列表", "所有应用", "全部应用", "应用抽屉"};
    private static final String[] HOME_WORDS = {"home", "主屏幕", "桌面"};

    static final class Result {
        final Kind kind;
        final String fromPackage;

        private Result(Kind kind, String fromPackage) {
            this.kind = kind;
            this.fromPackage = fromPackage;
        }
    }

    private String surface;
    private Kind kind = Kind.UNKNOWN;
    private long seenAt;
    /** Last tap in the surface's package, 0 for none. */
    private long tappedAt;

    static Kind surfaceLabel(CharSequence text) {
        if (text == null) return Kind.UNKNOWN;
        String words = text.toString().toLowerCase(Locale.ROOT);
        // Recents first: "Recent apps" must not read as the app list.
        if (contains(words, RECENTS_WORDS)) return Kind.RECENTS;
        if (contains(words, APP_LIST_WORDS)) return Kind.APP_LIST;
        if (contains(words, HOME_WORDS)) return Kind.HOME;
        return Kind.UNKNOWN;
    }

    private static boolean contains(String text, String[] words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    void window(String pkg, String cls, boolean home, boolean systemUi, Kind label, long at) {
        // A tap is kept across windows of the same package only.
        if (!pkg.equals(surface)) tappedAt = 0;
        surface = pkg;
        // The launcher is home unless it names another surface; SystemUI counts only as recents.
        kind = home ? (label == Kind.UNKNOWN ? Kind.HOME : label)
                : systemUi ? (label == Kind.RECENTS ? Kind.RECENTS : Kind.UNKNOWN)
                : Kind.OTHER_APP;
        seenAt = at;
    }

    void click(String pkg, String cls, boolean home, boolean systemUi, long at) {
        if (!pkg.equals(surface)) window(pkg, cls, home, systemUi, Kind.UNKNOWN, at);
        seenAt = tappedAt = at;
    }

    void clear() {
        surface = null;
        kind = Kind.UNKNOWN;
        seenAt = tappedAt = 0;
    }

    Result resolve(String target, long openedAt, NoticeBuffer.Entry freshClick) {
        if (freshClick != null) return new Result(Kind.NOTIFICATION, null);
        if (surface == null || surface.equals(target) || !fresh(seenAt, openedAt))
            return new Result(Kind.UNKNOWN, null);
        // Another app counts only when the user tapped in it just before.
        if (kind == Kind.OTHER_APP)
            return tappedAt > 0 && fresh(tappedAt, openedAt)
                    ? new Result(Kind.OTHER_APP, surface) : new Result(Kind.UNKNOWN, null);
        return new Result(kind, null);
    }

    private static boolean fresh(long at, long openedAt) {
        return openedAt >= at && openedAt - at <= FRESH_MS;
    }
}
