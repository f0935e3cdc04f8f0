/*
 * Remembers only the most recent notification click and hands it to the app opening it plausibly
 * caused. clicked overwrites any earlier entry, take consumes it after checking timing and
 * package, and discardBefore drops it once stale. All three synchronize on the buffer because they
 * share the single latest slot.
 */
package studio.selderia.pause;

final class NoticeBuffer {
    static final long LATE_MS = 750;
    static final long RECENT_MS = 2_000;

    private Entry latest;

    /**
     * Clips to 160 chars, stepping back one if the cut would split a surrogate pair, then trims;
     * null or blank input gives null, and a clipped result ends in an ellipsis.
     */
    static String preview(CharSequence text) {
        if (text == null) return null;
        int end = Math.min(text.length(), 160);
        boolean clipped = end < text.length();
        if (clipped && end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        String result = text.subSequence(0, end).toString().trim();
        if (result.isEmpty()) return null;
        return clipped ? result + "…" : result;
    }

    synchronized void clicked(String packageName, String title, String text, long clickedAt) {
        latest = new Entry(packageName, title, text, clickedAt);
    }

    synchronized Entry take(String packageName, long openedAt) {
        if (latest == null) return null;
        // A click clearly after this opening is kept for a later one.
        if (latest.clickedAt - openedAt > LATE_MS) return null;
        Entry candidate = latest;
        latest = null;
        // The slot is already cleared, so a click checked against one opening can never match a
        // later one, even when the package differs.
        if (packageName == null || !packageName.equals(candidate.pkg)) return null;
        if (!candidate.matchesTime(openedAt)) return null;
        return candidate;
    }

    synchronized void discardBefore(long cutoff) {
        if (latest != null && latest.clickedAt <= cutoff) latest = null;
    }

    static final class Entry {
        final String pkg, title, text;
        final long clickedAt;

        private Entry(String pkg, String title, String text, long clickedAt) {
            this.pkg = pkg;
            this.title = title;
            this.text = text;
            this.clickedAt = clickedAt;
        }

        boolean matchesTime(long openedAt) {
            long delta = openedAt - clickedAt;
            // Example: a click at 10000 and an opening at 11500 gives delta 1500, accepted; an
            // opening at 12500 gives 2500, rejected.
            return delta >= -LATE_MS && delta <= RECENT_MS;
        }
    }
}
