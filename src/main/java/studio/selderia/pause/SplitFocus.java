/*
 * Records time the user spends in one app's window while a different app is reported as
 * foreground, and reads those records back per day. The caller reports each focused window through
 * window(). Each change queues collect() on HistoryArchive.worker, which replays usage events from
 * the stored cursor up to the change through an Overlap and turns qualifying spans into Interval
 * records. The cursor, the Overlap, needsSeed and switchedPanes are only written inside tasks on
 * that worker, including the ones reset() queues. Records go into one SharedPreferences file per
 * epoch day, and read(), legacy() and parts() turn them back into non-overlapping, clipped spans.
 */
package studio.selderia.pause;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class SplitFocus {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final AppOpsManager.OnOpChangedListener permission;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Context app;
	private final AppOpsManager ops;
	private String window, activity;
	/**
	 * The difference between wall-clock and elapsed time; window() compares it on each call to
	 * notice a wall-clock change.
	 */
	private long cursor, wallOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
	private long observedSince;
	/**
	 * True after a reset, so the next query also replays the preceding day and rebuilds which
	 * activities are resumed.
	 */
	private boolean needsSeed = true;
	private boolean closed;
	/**
	 * Whether the last window change moved between two different packages that were both resumed;
	 * when set, the next collect() records spans for the window that was entered.
	 */
	private boolean switchedPanes;
	private Overlap overlap = new Overlap();

	SplitFocus(Context context) {
		app = context.getApplicationContext();
		ops = app.getSystemService(AppOpsManager.class);
		cursor = System.currentTimeMillis();
		// A change to the usage-stats permission restarts tracking from scratch on the main
		// thread, unless close() has already run.
		permission = (op, owner) -> main.post(() -> {
			if (!closed) reset(true);
		});
		ops.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getPackageName(), permission);
	}

	void window(String packageName, String activityName) {
		long now = System.currentTimeMillis();
		long offset = now - SystemClock.elapsedRealtime();
		// If the wall-clock offset moved by more than two seconds, stored timestamps no longer
		// line up, so tracking restarts and the next query is seeded.
		if (Math.abs(offset - wallOffset) > 2000L) reset(true);
		wallOffset = offset;
		long previous = observedSince;
		if (!Objects.equals(window, packageName) || !Objects.equals(activity, activityName)) {
			observedSince = now;
			String fromPackage = window, fromActivity = activity;
			window = packageName;
			activity = activityName;
			// collect receives the window being left and the span it was observed, from the
			// call that entered it up to now.
			HistoryArchive.worker.execute(() -> collect(fromPackage, fromActivity, previous, now, packageName, activityName));
		}
	}

	/**
	 * The window fields are cleared on the caller's thread, while the cursor and Overlap state are
	 * replaced inside a worker task, the same place collect() reads and writes them.
	 */
	private void reset(boolean seed) {
		long now = System.currentTimeMillis();
		window = activity = null;
		observedSince = now;
		HistoryArchive.worker.execute(() -> {
			cursor = now;
			overlap = new Overlap();
			needsSeed = seed;
			switchedPanes = false;
		});
	}

	/**
	 * Ending the current window first queues a collect() for it. The reset without a seed then
	 * starts the next query at the moment of suspension.
	 */
	void suspend() {
		window(null, null);
		reset(false);
	}

	void close() {
		window(null, null);
		closed = true;
		ops.stopWatchingMode(permission);
	}

	/**
	 * Advances the cursor to until before querying, so a failed or refused query skips that span
	 * rather than retrying it. On failure the Overlap is discarded and the next query is seeded.
	 */
	private void collect(String fromPackage, String fromActivity, long from, long until, String toPackage, String toActivity) {
		long observed = cursor;
		cursor = until;
		UsageEvents events = null;
		if (until > observed && DailyUsage.authorized(app)) {
			try {
				// After a reset, also replay the preceding day of events.
				long queryStart = needsSeed ? Math.max(0L, observed - DAY) : observed;
				events = app.getSystemService(UsageStatsManager.class).queryEvents(queryStart, until);
			} catch (SecurityException e) {
				events = null;
			}
		}
		if (events == null) {
			overlap = new Overlap();
			needsSeed = true;
			switchedPanes = false;
			return;
		}
		needsSeed = false;
		List<Interval> changes = new ArrayList<>();
		UsageEvents.Event event = new UsageEvents.Event();
		// The span of the window being left starts at whichever is later: the cursor or the moment
		// the window was entered.
		long previous = Math.max(observed, from);
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			long at = event.getTimeStamp();
			// Each event closes the span since the previous event, which is credited to the left
			// window against the foreground app as it stood before this event is applied.
			if (switchedPanes) {
				overlap.add(changes, fromPackage, fromActivity, from, previous, at);
			}
			overlap.accept(event.getEventType(), event.getPackageName(), event.getClassName(), at);
			previous = Math.max(previous, at);
		}
		if (switchedPanes) overlap.add(changes, fromPackage, fromActivity, from, previous, until);
		// Decides, for the window just entered, whether it was a switch between two resumed panes.
		// That governs whether the next collect() records anything for it.
		switchedPanes = overlap.switchBetween(fromPackage, fromActivity, toPackage, toActivity, from);
		if (changes.isEmpty() || !DailyUsage.authorized(app)) return;
		Set<String> packages = DayHistory.visiblePackages(app);
		for (Interval change : changes) {
			// Spans shorter than one second are dropped, as are spans whose packages are not both
			// in DayHistory.visiblePackages().
			if (change.end - change.start >= 1000L
						&& packages.contains(change.original) && packages.contains(change.focused))
				store(app, change);
		}
	}

	/**
	 * Splits [start, until) of original into pieces, handing over focused for every stored
	 * interval of that original and original for the gaps. intervals must be sorted by start, as
	 * disjoint() returns them. Example: original A over 0–100 with A→B at 20–50 gives A 0–20, B
	 * 20–50, A 50–100.
	 */
	static void parts(String original, long start, long until, List<Interval> intervals, int first, Part out) {
		long cursor = start;
		for (int index = first; index < intervals.size(); index++) {
			Interval interval = intervals.get(index);
			if (interval.start >= until) break;
			if (!original.equals(interval.original) || interval.end <= cursor) continue;
			if (cursor < interval.start) out.add(original, cursor, interval.start);
			long clipped = Math.max(cursor, interval.start);
			cursor = Math.min(until, interval.end);
			out.add(interval.focused, clipped, cursor);
		}
		if (cursor < until) out.add(original, cursor, until);
	}

	interface Part {
		void add(String packageName, long start, long end);
	}

	private static SharedPreferences day(Context context, long at) {
		// One preferences file per whole day since the epoch, counted in UTC milliseconds.
		return context.getSharedPreferences("splitFocus." + Math.floorDiv(at, DAY), 0);
	}

	/**
	 * Writes one entry per day the interval touches, keyed by its start. Example: an interval from
	 * DAY−500 to DAY+300 becomes DAY−500→DAY in one day's file and DAY→DAY+300 in the next.
	 */
	private static void store(Context context, Interval interval) {
		for (long start = interval.start; start < interval.end;) {
			long end = Math.min(interval.end, (Math.floorDiv(start, DAY) + 1) * DAY);
			day(context, start).edit()
					.putString(Long.toString(start), end + "\n" + interval.original + "\n"
							+ interval.focused + "\n" + Build.VERSION.SDK_INT).apply();
			start = end;
		}
	}

	static boolean supported(int sdkInt) {
		return sdkInt >= Build.VERSION_CODES.R;
	}

	/**
	 * Reads stored split-focus intervals that carry a supported SDK version;
	 * returns nothing on devices below Android 11.
	 */
	static List<Interval> read(Context context, long from, long to) {
		return supported(Build.VERSION.SDK_INT)
				? read(context, from, to, false) : Collections.emptyList();
	}

	/**
	 * Reads only three-field records, which carry no SDK version.
	 */
	static List<Interval> legacy(Context context, long from, long to) {
		return read(context, from, to, true);
	}

	private static List<Interval> read(Context context, long from, long to, boolean legacyOnly) {
		if (to <= from) return Collections.emptyList();
		List<Interval> result = new ArrayList<>();
		for (long day = Math.floorDiv(from, DAY) * DAY; day < to; day += DAY) {
			for (Map.Entry<String, ?> entry : day(context, day).getAll().entrySet()) {
				if (!(entry.getValue() instanceof String)) continue;
				String[] fields = ((String) entry.getValue()).split("\n", -1);
				// Three or four fields are required, with two non-empty, different package names.
				if (fields.length != (legacyOnly ? 3 : 4) || fields[1].isEmpty() || fields[2].isEmpty() || fields[1].equals(fields[2]))
					continue;
				try {
					if (!legacyOnly && !supported(Integer.parseInt(fields[3]))) continue;
					long start = Long.parseLong(entry.getKey());
					long end = Long.parseLong(fields[0]);
					// Entries outside their own day's file or with no length are skipped; the rest
					// are clipped to [from, to).
					if (start < day || end > day + DAY || end <= start || start >= to || end <= from) continue;
					result.add(new Interval(Math.max(start, from), Math.min(end, to), fields[1], fields[2]));
				} catch (NumberFormatException ignored) {
					// One damaged sample must not discard every valid split-screen sample.
				}
			}
		}
		return disjoint(result);
	}

	/**
	 * Sorts source in place and keeps only intervals that overlap no other. A whole cluster of
	 * overlapping intervals is dropped, not merged; intervals that merely touch are kept. Example:
	 * 0–10, 5–20, 30–40 keep only 30–40.
	 */
	static List<Interval> disjoint(List<Interval> source) {
		source.sort(Comparator.comparingLong(value -> value.start));
		List<Interval> result = new ArrayList<>(source.size());
		for (int index = 0; index < source.size(); ) {
			Interval first = source.get(index);
			long end = first.end;
			int cursor = index + 1;
			while (cursor < source.size() && source.get(cursor).start < end) {
				end = Math.max(end, source.get(cursor).end);
				cursor++;
			}
			if (cursor == index + 1) result.add(first);
			index = cursor;
		}
		return result;
	}

	static final class Overlap {
		/**
		 * Activities currently resumed: package to activity class to the time of its last resume.
		 */
		private final Map<String, Map<String, Long>> resumed = new HashMap<>();
		private final DailyUsage.LastForeground normal = new DailyUsage.LastForeground();
		private final ForegroundEvents replay = new ForegroundEvents(normal);

		void accept(int type, String packageName, String className, long at) {
			replay.accept(type, packageName, className, at);
			// Screen-off, keyguard, shutdown, startup and dream events end every resumed activity
			// at once.
			if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE
					|| type == UsageEvents.Event.KEYGUARD_SHOWN
					|| type == UsageEvents.Event.DEVICE_SHUTDOWN
					|| type == UsageEvents.Event.DEVICE_STARTUP
					|| ForegroundEvents.DREAM_ACTIVITY.equals(className)) {
				resumed.clear(); return;
			}
			if (packageName == null || className == null) return;
			if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
				resumed.computeIfAbsent(packageName, ignored -> new HashMap<>()).put(className, at);
			}
			else if (type == UsageEvents.Event.ACTIVITY_PAUSED
					|| type == UsageEvents.Event.ACTIVITY_STOPPED) {
				Map<String, Long> activities = resumed.get(packageName);
				if (activities != null) { activities.remove(className); if (activities.isEmpty()) resumed.remove(packageName); }
			}
		}

		/**
		 * True when the activity's current resume began no later than at.
		 */
		private boolean wasResumed(String packageName, String className, long at) {
			Map<String, Long> activities = resumed.get(packageName);
			Long since = activities == null ? null : activities.get(className);
			return since != null && since <= at;
		}

		boolean switchBetween(String fromPackage, String fromActivity,
					String toPackage, String toActivity, long since) {
			return fromPackage != null && toPackage != null && !fromPackage.equals(toPackage)
					&& wasResumed(fromPackage, fromActivity, since)
					&& wasResumed(toPackage, toActivity, since);
		}

		/**
		 * Credits [start, end) to fromPackage as focused against the foreground app that
		 * ForegroundEvents reports. It does so only when that app differs from fromPackage, has
		 * something resumed, and both activities were resumed by since. A span that continues the
		 * previous one for the same pair extends it instead of adding a new one.
		 */
		void add(List<Interval> result, String fromPackage, String fromActivity,
					long since, long start, long end) {
			if (end <= start || normal.pkg == null || normal.pkg.equals(fromPackage)
					|| !resumed.containsKey(normal.pkg)) return;
			if (!wasResumed(fromPackage, fromActivity, since)
					|| !wasResumed(normal.pkg, normal.activity, since)) return;
			Interval last = result.isEmpty() ? null : result.get(result.size() - 1);
			if (last != null && last.end == start && last.original.equals(normal.pkg)
					&& last.focused.equals(fromPackage)) {
				last.end = end;
				return;
			}
			result.add(new Interval(start, end, normal.pkg, fromPackage));
		}
	}

	static final class Interval {
		final long start;
		/**
		 * Mutable so that Overlap.add() can extend the last span in place.
		 */
		long end;
		final String original, focused;

		Interval(long start, long end, String original, String focused) {
			this.start = start;
			this.end = end;
			this.original = original;
			this.focused = focused;
		}
	}
}
