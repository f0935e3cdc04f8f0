package studio.selderia.pause;

// SKELETON: issue 8
final class LaunchOrigin {
    enum Kind { HOME, APP_LIST, RECENTS, OTHER_APP, NOTIFICATION, UNKNOWN }

    static final class Result {
        Kind kind = Kind.UNKNOWN;
        String fromPackage;
    }

    static Kind surfaceLabel(CharSequence text) { return Kind.UNKNOWN; }
    void window(String pkg, String cls, boolean home, boolean systemUi, Kind label, long at) {}
    void click(String pkg, String cls, boolean home, boolean systemUi, long at) {}
    void clear() {}
    Result resolve(String target, long openedAt, NoticeBuffer.Entry freshClick) { return new Result(); }
}
