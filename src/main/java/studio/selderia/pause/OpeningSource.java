/*
 * Turns the raw facts about one app opening into a fixed kind plus a user-facing title, a detail
 * sentence and, for notifications only, a preview of the notice. describe is the only way to build
 * one. The continuation flag wins over any origin, and an unrecognized or null origin falls
 * through to UNKNOWN.
 */
package studio.selderia.pause;

final class OpeningSource {
    enum Kind { HOME, APP_LIST, RECENTS, NOTIFICATION, APP, UNKNOWN, CONTINUATION }

    final Kind kind;
    final String title;
    final String detail;
    final String preview;

    private OpeningSource(Kind kind, String title, String detail, String preview) {
        this.kind = kind;
        this.title = title;
        this.detail = detail;
        this.preview = preview;
    }

    static OpeningSource describe(boolean continuing, String origin, String sourceApp,
            String noticeTitle, String noticeText) {
        if (continuing) {
            return new OpeningSource(Kind.CONTINUATION, "使用时间已到",
                    "你选择了继续使用这个应用。", null);
        }
        // A null origin is mapped to the empty string so the switch does not throw and lands in
        // the default branch.
        switch (origin == null ? "" : origin) {
            case "home":
                return new OpeningSource(Kind.HOME, "手机桌面",
                        "桌面图标、文件夹和快捷方式都归在这里。", null);
            case "app_list":
                return new OpeningSource(Kind.APP_LIST, "应用列表",
                        "你在「全部应用」里选了这个应用。", null);
            case "recents":
                return new OpeningSource(Kind.RECENTS, "最近任务",
                        "你在多任务界面切回了这个应用。", null);
            case "notification":
                String from = sourceApp.isEmpty()
                        ? "你点了一条通知。" : "你点了「" + sourceApp + "」发来的通知。";
                String title = singleLine(noticeTitle);
                String noticeBody = singleLine(noticeText);
                // The title comes first and the body is appended only when both exist and differ:
                // title A with body B gives "A · B", equal ones give A, an empty title gives the
                // body alone, and both empty give an empty preview.
                String contents = title.isEmpty() ? noticeBody : title;
                if (!title.isEmpty() && !noticeBody.isEmpty() && !title.equals(noticeBody)) {
                    contents += " · " + noticeBody;
                }
                return new OpeningSource(Kind.NOTIFICATION, "应用通知", from, contents);
            case "app":
                String previous = sourceApp.isEmpty()
                        ? "你从另一个应用切换过来。"
                        : "上一个应用是「" + sourceApp + "」。";
                return new OpeningSource(Kind.APP, "其他应用", previous, null);
            default:
                return new OpeningSource(Kind.UNKNOWN, "来源不明",
                        "系统没有提供这次打开的入口。", null);
        }
    }

    private static String singleLine(String value) {
        // Line breaks become spaces so the result stays on one line; null becomes empty.
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }
}
