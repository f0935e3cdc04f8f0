/*
 * Runs the home screen by swapping the whole content view between the overview, the guide, the app
 * picker (Folders), a sample breath (Breath) and its session-length screen (SessionLength).
 * render() is the central switch: it drops every handle tied to the previous page and then builds
 * whichever page the guide and choosing flags select. Mode flags, per-page scroll anchors,
 * practice state and a pending import survive recreation through the saved Bundle and are rebuilt
 * in onResume. Backup export and import run one at a time on a shared background executor and
 * report back on the UI thread. The date receiver and the accessibility-settings observer refresh
 * the overview while it is shown.
 */
package studio.selderia.pause;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Home screen: hosts the overview, the guide, the app picker and the breath practice preview. */
public class Main extends Activity {
	Ui u;
	SharedPreferences prefs;
	/**
	 * Mode flags read by render(); guide takes precedence over choosing, so the picker shows only
	 * when choosing is set and guide is not.
	 */
	boolean guide, choosing, selectedOnly;
	/**
	 * Folder open in the picker; null means its top level, which is what openFolder(null) returns
	 * to on back.
	 */
	String folder;
	Folders folders;
	LinearLayout body;
	/**
	 * Scroll view of the current overview or guide page; it is null while the picker or a practice
	 * screen is shown, so rememberScroll() does nothing then.
	 */
	private ScrollView readingScroll;
	private TextView reportStatus;
	private boolean readingGuide;
	/**
	 * Bumped on every render() so suggestion results that arrive for an older overview page are
	 * dropped.
	 */
	private int overviewGeneration;
	/**
	 * Each anchor is {child index in body, pixel offset into that child}, kept separately for the
	 * overview and the guide.
	 */
	private int[] overviewAnchor, guideAnchor;
	private Breath practice;
	private SessionLength practiceLength;
	/**
	 * Practice state held from onCreate until onResume rebuilds the practice screen.
	 */
	private Bundle restoredPractice;

	private static final int EXPORT = 241, IMPORT = 242;
	/**
	 * Static and single-threaded, so backup work runs in submission order and is shared by every
	 * instance of this activity.
	 */
	private static final ExecutorService documents = Executors.newSingleThreadExecutor();
	/**
	 * Redraws today's count; non-null only while the overview is shown, and cleared by render()
	 * and preview().
	 */
	private Runnable updateToday;
	Consumer<Boolean> serviceStatus;
	/**
	 * Posts the focus countdown ticks; emptied in onPause and on every render() so stale ticks
	 * stop.
	 */
	private final Handler homeClock = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver calendarChanges = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent details) {
			// Date, time and time-zone changes can move "today", so the overview count is
			// recomputed with the new date key.
			if (updateToday != null) updateToday.run();
			HistoryArchive.catchUp(Main.this);
		}
	};
	private final ContentObserver serviceChanges = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean self) {
			// Fires when the enabled accessibility services change, keeping the header's service
			// badge current.
			if (serviceStatus != null) serviceStatus.accept(Gate.isEnabled(Main.this));
		}
	};

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		u = new Ui(this);
		prefs = getSharedPreferences("pause", MODE_PRIVATE);
		// On a first launch the guide opens until closeGuide() stores guideSeen.
		guide = state == null ? !prefs.getBoolean("guideSeen", false) : state.getBoolean("guide");
		selectedOnly = state != null && state.getBoolean("selectedOnly");
		folder = state == null ? null : state.getString("folder");
		choosing = state != null && state.getBoolean("choosing");
		if (state != null) {
			restoredPractice = state.getBundle("practice");
			overviewAnchor = state.getIntArray("overviewAnchor");
			guideAnchor = state.getIntArray("guideAnchor");
		}
		// Folders is built here only when restoring an open picker, so it can reload its saved
		// state; otherwise render() creates it.
		if (choosing) {
			folders = new Folders(this);
			folders.restore(state, folder);
		}
		// Recovery runs off the UI thread and its failure is only logged, so startup continues
		// either way.
		documents.execute(() -> {
			try {
				LocalBackup.recover(getApplicationContext());
			} catch (Exception error) {
				Log.w("YixiBackup", "恢复待处理备份失败", error);
			}
		});
		// A chosen backup not yet confirmed survives recreation, and onResume asks again.
		if (state != null && state.getString("restoreDocument") != null)
			pendingImport = Uri.parse(state.getString("restoreDocument"));
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Updates the anchor for the page being read before both anchors are written.
		rememberScroll();
		if (pendingImport != null) out.putString("restoreDocument", pendingImport.toString());
		out.putIntArray("overviewAnchor", overviewAnchor);
		out.putIntArray("guideAnchor", guideAnchor);
		out.putBoolean("selectedOnly", selectedOnly);
		out.putBoolean("choosing", choosing);
		out.putBoolean("guide", guide);
		out.putString("folder", folder);
		if (choosing && folders != null) folders.save(out);
		// When both exist the length screen wins; the "step" key later tells onResume which screen
		// to rebuild.
		if (practice != null || practiceLength != null) {
			Bundle sample = new Bundle();
			if (practiceLength != null) {
				sample.putInt("step", practiceLength.slider.getProgress());
				sample.putLong("unlockAt", practiceLength.unlockAt);
			} else practice.saveState(sample);
			out.putBundle("practice", sample);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so updates arrive only while the activity
		// is visible.
		IntentFilter changes = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		changes.addAction(Intent.ACTION_TIME_CHANGED);
		changes.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(calendarChanges, changes);
		getContentResolver().registerContentObserver(
				Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
				false, serviceChanges);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(calendarChanges);
		getContentResolver().unregisterContentObserver(serviceChanges);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DailyReportAlarm.refresh(this);
		if (restoredPractice != null) {
			Bundle sample = restoredPractice;
			restoredPractice = null;
			// A "step" key restores the length screen with its slider position and unlock time;
			// otherwise the sample breath is rebuilt.
			if (sample.containsKey("step")) previewLength(sample.getInt("step"), sample.getLong("unlockAt"));
			else {
				// preview() must create the Breath first so restoreState has a view to fill.
				preview();
				practice.restoreState(sample);
			}
		} else if (choosing && !guide && folders != null) folders.onResume(folder);
		else if (practice == null && practiceLength == null) render();
		HistoryArchive.catchUp(this);
		// onActivityResult runs before onResume, so an import chosen there is confirmed here.
		if (pendingImport != null) confirmRestore();
		else if (!guide && !choosing && practice == null && practiceLength == null)
			DailyReportSettings.firstPrompt(this);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] names, int[] results) {
		super.onRequestPermissionsResult(request, names, results);
		DailyReportSettings.permissionChanged(this, request);
		updateReportStatus();
	}

	void updateReportStatus() {
		// reportStatus is null when the overview is not showing, so this is a no-op then.
		if (reportStatus != null) reportStatus.setText(DailyReportSettings.status(this) + "  ›");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops focus ticks while hidden; a render() in onResume posts a fresh tick.
		homeClock.removeCallbacksAndMessages(null);
	}

	private void rememberScroll() {
		// Skipped before layout, when every child top and bottom would still be zero.
		if (readingScroll == null || !readingScroll.isLaidOut()) return;
		int y = readingScroll.getScrollY();
		// Takes the first row whose bottom lies below the scroll offset; e.g. scrollY 300 and row
		// 2 spanning 250–400 give {2, 50}.
		for (int i = 0; i < body.getChildCount(); i++) {
			View row = body.getChildAt(i);
			if (row.getBottom() <= y) continue;
			int[] anchor = {i, y - row.getTop()};
			if (readingGuide) guideAnchor = anchor; else overviewAnchor = anchor;
			return;
		}
	}

	private void render() {
		// Saves the outgoing page's position before its handles are cleared.
		rememberScroll();
		readingScroll = null;
		reportStatus = null;
		overviewGeneration++;
		homeClock.removeCallbacksAndMessages(null);
		updateToday = null;
		serviceStatus = null;
		practice = null;
		practiceLength = null;
		// The picker replaces the whole screen and manages its own content.
		if (choosing && !guide) {
			if (folders == null) folders = new Folders(this);
			folders.show(folder);
			return;
		}
		FrameLayout page = new FrameLayout(this);
		page.setBackgroundColor(u.canvas);
		// Chosen before readingGuide changes, so the guide and overview restore their own
		// positions.
		int[] anchor = guide ? guideAnchor : overviewAnchor;
		LinearLayout content = u.column();
		ScrollView reading = new ScrollView(this) {
			private boolean restored;
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				// Restores only once, on the first layout; later layouts leave the user's
				// scrolling alone.
				if (restored) return;
				restored = true;
				// An anchor past the current rows, such as when the page got shorter, leaves the
				// view at the top.
				if (anchor == null || anchor[0] >= content.getChildCount()) return;
				View row = content.getChildAt(anchor[0]);
				// Offset is clamped inside the row; e.g. {2, 500} with a 150 px row scrolls to row
				// top + 149.
				scrollTo(0, row.getTop() + Math.min(anchor[1], row.getHeight() - 1));
			}
		};
		readingGuide = guide;
		readingScroll = reading;
		int width = getResources().getDisplayMetrics().widthPixels;
		// Content is capped at 640 dp and centred, so wide screens keep a readable column.
		page.addView(reading, new FrameLayout.LayoutParams(Math.min(width, u.dp(640)), -1, Gravity.CENTER_HORIZONTAL));
		body = content;
		u.pad(body, 20, 16);
		reading.addView(body);
		setContentView(page);
		if (guide) new Guide(this).show();
		else overview();
	}

	Set<String> targets() {
		// Package names of the apps to pause; empty by default. The returned set must not be
		// modified, so callers copy it before changing it, as showSuggestion does.
		return prefs.getStringSet("targets", Collections.emptySet());
	}

	void section(String name) {
		u.gap(body, 20);
		body.addView(u.label(name, 20, u.ink));
		u.gap(body, 8);
	}

	/**
	 * Places a title and a detail side by side, stacking them vertically when they don't fit
	 * together.
	 */
	private class LabelPair extends LinearLayout {
		final TextView title, detail;
		final LinearLayout.LayoutParams titleParams, detailParams;

		LabelPair(TextView title, TextView detail) {
			super(Main.this);
			this.title = title;
			this.detail = detail;
			setGravity(Gravity.CENTER_VERTICAL);
			titleParams = new LinearLayout.LayoutParams(0, -2, 1);
			detailParams = new LinearLayout.LayoutParams(-2, -2);
			addView(title, titleParams);
			addView(detail, detailParams);
		}

		private int naturalWidth(TextView label) {
			// Single-line text width plus horizontal padding, capped by maxWidth when it is not
			// negative.
			int width = (int) Math.ceil(label.getPaint().measureText(label.getText().toString()))
					+ label.getPaddingLeft() + label.getPaddingRight();
			return label.getMaxWidth() >= 0 ? Math.min(width, label.getMaxWidth()) : width;
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			int available = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
			int needed = naturalWidth(title) + u.dp(8) + naturalWidth(detail);
			// E.g. 300 px available with a 180 px title, 8 dp gap and 150 px detail overflows, so
			// the pair stacks with a 2 dp gap above the detail.
			boolean stack = needed > available;
			setOrientation(stack ? VERTICAL : HORIZONTAL);
			titleParams.width = stack ? -1 : 0;
			titleParams.weight = stack ? 0 : 1;
			detailParams.topMargin = stack ? u.dp(2) : 0;
			// Orientation and params are set before super.onMeasure so this same pass measures
			// with them.
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	TextView option(String title, String value, Runnable click) {
		// The detail is capped at 170 dp and ellipsized, so a long value truncates instead of
		// pushing the title aside.
		TextView detail = u.label(value + "  ›", 15, u.secondaryInk);
		detail.setMaxWidth(u.dp(170));
		detail.setMaxLines(1);
		detail.setEllipsize(TextUtils.TruncateAt.END);
		LabelPair row = new LabelPair(u.label(title, 16, u.ink), detail);
		u.pad(row, 15, 12);
		row.setBackground(u.surface(u.surfaceColor, 14));
		row.setFocusable(true);
		row.setMinimumHeight(u.dp(50));
		row.setOnClickListener(ignored -> click.run());
		body.addView(row);
		u.gap(body, 4);
		// Returned so a caller can update the value later, as reportStatus does.
		return detail;
	}

	void overview() {
		TextView status = u.label("", 13, u.ink);
		status.setGravity(Gravity.CENTER);
		status.setMinHeight(u.dp(48));
		u.pad(status, 8, 0);
		// Kept as a field so the settings observer can restyle the badge while the overview stays
		// open.
		serviceStatus = enabled -> {
			status.setText(enabled ? "●  服务已开启  ›" : "○  服务未开启  ›");
			status.setTextColor(enabled ? u.secondaryInk : u.ink);
			status.setTypeface(Typeface.DEFAULT, enabled ? Typeface.NORMAL : Typeface.BOLD);
			status.setBackground(u.surface(enabled ? u.soft : getColor(R.color.notice_surface), 18));
		};
		serviceStatus.accept(Gate.isEnabled(this));
		status.setFocusable(true);
		status.setOnClickListener(ignored -> openGuide());
		LabelPair header = new LabelPair(u.label("一息", 30, u.ink), status);
		header.detailParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		body.addView(header);
		u.gap(body, 16);

		FrameLayout card = new FrameLayout(this);
		card.setBackground(u.surface(u.feature, 24));
		card.setClipToOutline(true);
		card.addView(new Ui.Ripples(this, true), new FrameLayout.LayoutParams(-1, -1));
		LinearLayout content = u.column();
		u.pad(content, 22, 20);
		TextView statsLink = u.label("使用统计  ›", 14, -1);
		u.pad(statsLink, 10, 4);
		statsLink.setBackground(u.shape(getColor(R.color.feature_inset), 12));
		content.addView(new LabelPair(u.label("今日停顿", 16, -1), statsLink));
		LinearLayout metric = new LinearLayout(this);
		metric.setGravity(Gravity.BOTTOM);
		TextView number = u.label("", 48, u.highlight);
		number.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		metric.addView(number);
		u.gap(content, 4);
		metric.addView(u.label(" 次", 16, 0xffe4f1de));
		content.addView(metric);
		TextView decisions = u.label("", 14, -1);
		content.addView(decisions);
		// Counts are stored per day under keys made from today's ISO date plus ".leave" or
		// ".enter".
		Runnable refresh = () -> {
			LocalDate today = LocalDate.now();
			int leave = prefs.getInt(today + ".leave", 0);
			int enter = prefs.getInt(today + ".enter", 0);
			// Summed as long so two large int counters cannot overflow the total shown.
			number.setText(String.valueOf((long) leave + enter));
			String left = leave + " 次放下", continued = enter + " 次继续";
			String line = left + "  ·  " + continued;
			// Break onto two lines when the single line does not fit the current width
			decisions.setText(decisions.getWidth() > 0
					&& decisions.getPaint().measureText(line) > decisions.getWidth()
					? left + "\n" + continued : line);
		};
		decisions.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Reruns only when the width changes, so the relayout caused by setText does not loop;
			// the first layout gives the real width that was 0 before.
			if (right - left != oldRight - oldLeft) refresh.run();
		});
		// Stored so the calendar receiver can redraw the card when the day changes.
		updateToday = refresh;
		updateToday.run();
		card.addView(content, new FrameLayout.LayoutParams(-1, -2));
		body.addView(card);
		card.setFocusable(true);
		card.setOnClickListener(ignored -> startActivity(new Intent(this, Timeline.class)));
		u.gap(body, 10);

		showFocusRow();

		section("应用");
		int selected = targets().size();
		option(selected == 0 ? "选择提醒应用" : "管理提醒应用", selected == 0 ? "去选择" : "已选 " + selected + " 个",
				this::openPicker);
		showSuggestion();
		option("权限与后台运行", "管理", this::openGuide);

		section("呼吸练习");
		option("停顿时长", prefs.getInt("seconds", 8) + " 秒",
				() -> new PauseTimeDialog().show(getFragmentManager(), "pause-time"));
		option("提醒自己的话", prefs.getString("phrase", Breath.DEFAULT_PHRASE),
				() -> new ReminderDialog().show(getFragmentManager(), "reminder"));
		u.gap(body, 12);
		body.addView(u.button("体验一次呼吸", false, this::preview));

		section("我的数据");
		reportStatus = option("每日报告", DailyReportSettings.status(this),
				() -> DailyReportSettings.show(this));
		AppWidgetManager widgets = getSystemService(AppWidgetManager.class);
		// Offered only when the launcher supports pinning; a refused request explains where to add
		// the widget by hand.
		if (widgets.isRequestPinAppWidgetSupported()) option("桌面小组件", "添加", () -> {
			if (!widgets.requestPinAppWidget(
					new ComponentName(this, TodayWidget.class), null, null))
				Toast.makeText(this, "可在桌面的小组件列表添加「一息」", Toast.LENGTH_SHORT).show();
		});
		option("备份与恢复", "打开", this::backupMenu);
	}

	private void showFocusRow() {
		Button action = u.button("", false, () -> {
			// A running focus session asks before ending; otherwise starting needs at least one
			// target app and the enabled service, each missing step opening its screen.
			if (FocusMode.remaining(this) > 0) {
				new AlertDialog.Builder(this).setTitle("提前结束专注？")
						.setPositiveButton("结束专注", (d, w) -> {
							FocusMode.stop(this);
							render();
						}).setNegativeButton("继续专注", null).show();
				return;
			}
			if (targets().isEmpty()) { openPicker(); return; }
			if (!Gate.isEnabled(this)) { openGuide(); return; }
			FocusMode.start(this);
			render();
		});
		body.addView(action);
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				// Ends the tick chain once the button is gone, as after render() replaces the
				// page.
				if (!action.isAttachedToWindow()) return;
				long left = FocusMode.remaining(Main.this);
				// Minutes are rounded up, e.g. 125,000 ms left shows 3.
				action.setText(left > 0
						? "专注中 · 剩余 " + (left + 59_999) / 60_000 + " 分钟" : "专注 25 分钟");
				// The next tick lands on the next whole-minute boundary; at 125,000 ms the delay
				// is 5,000 ms, after which 2 minutes show.
				if (left > 0) homeClock.postDelayed(this, Math.min(left, (left - 1) % 60_000 + 1));
			}
		};
		action.post(tick);
	}

	private void showSuggestion() {
		if (!DailyUsage.authorized(this)) return;
		int generation = overviewGeneration;
		// The empty slot is added at once so a late suggestion appears in its fixed place among
		// the options.
		LinearLayout slot = u.column();
		body.addView(slot);
		Context app = getApplicationContext();
		HistoryArchive.worker.execute(() -> {
			Insights.Suggestion suggestion = Insights.suggestion(app);
			runOnUiThread(() -> {
				// Results are dropped if the activity is gone, the page was rebuilt, there is no
				// suggestion, or the app is already a target.
				if (isDestroyed() || generation != overviewGeneration
						|| suggestion == null
						|| targets().contains(suggestion.pkg)) return;
				LinearLayout row = new LinearLayout(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				u.pad(row, 12, 8);
				row.setBackground(u.shape(u.soft, 14));
				LinearLayout words = u.column();
				words.addView(u.label(suggestion.label, 16, u.ink));
				words.addView(u.label("近 7 天打开 " + suggestion.openings + " 次", 13, u.secondaryInk));
				row.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
				row.addView(u.button("加入停顿", false, () -> {
					// Copied because the stored set must not be changed in place.
					Set<String> next = new HashSet<>(targets());
					next.add(suggestion.pkg);
					prefs.edit().putStringSet("targets", next)
							.putString("targetName." + suggestion.pkg, suggestion.label).apply();
					render();
				}));
				slot.addView(row);
				u.gap(slot, 4);
			});
		});
	}

	private void backupMenu() {
		new AlertDialog.Builder(this).setTitle("备份与恢复")
				.setItems(new String[]{"导出备份", "导入备份"}, (dialog, which) -> {
					Intent document = new Intent(which == 0 ? Intent.ACTION_CREATE_DOCUMENT :
							Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
							.setType("application/json");
					if (which == 0) document.putExtra(Intent.EXTRA_TITLE, "一息-" + LocalDate.now() + ".json");
					int requestCode = which == 0 ? EXPORT : IMPORT;
					try { startActivityForResult(document, requestCode); }
					catch (ActivityNotFoundException unavailable) {
						Toast.makeText(this, "请安装系统文件选择器", Toast.LENGTH_SHORT).show();
					}
				}).show();
	}

	private Uri pendingImport;

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Ignores other request codes, cancelled pickers and results without a document Uri.
		if ((request != EXPORT && request != IMPORT) || result != RESULT_OK
				|| data == null || data.getData() == null) return;
		// Import waits for confirmation in onResume; export starts at once.
		if (request == IMPORT) { pendingImport = data.getData(); return; }
		transfer(data.getData(), true);
	}

	private AlertDialog restoreDialog;

	private void confirmRestore() {
		// onResume can run again while the dialog is open, so a second one is not stacked on it.
		if (restoreDialog != null && restoreDialog.isShowing()) return;
		// Captured now because each dialog choice clears pendingImport before or instead of using
		// it.
		Uri uri = pendingImport;
		restoreDialog = new AlertDialog.Builder(this).setTitle("合并这份备份？")
				.setMessage("加入备份里的应用、原因和历史记录。已有记录会保留。")
				.setPositiveButton("合并导入", (d, w) -> {
					pendingImport = null;
					transfer(uri, false);
				})
				.setNegativeButton("取消", (d, w) -> pendingImport = null)
				.setOnCancelListener(d -> pendingImport = null).show();
	}

	private void transfer(Uri uri, boolean export) {
		Context app = getApplicationContext();
		// Runs on the shared executor; any exception becomes a failure message instead of a crash.
		documents.execute(() -> {
			String message;
			try {
				if (export) LocalBackup.exportFile(app, uri);
				else LocalBackup.importFile(app, uri);
				message = export ? "备份已导出" : "备份已导入";
			} catch (Exception failed) {
				Log.w("YixiBackup", "文件处理失败", failed);
				message = export ? "导出失败，请检查存储空间" : "导入失败，请选择有效的一息备份";
			}
			String status = message;
			runOnUiThread(() -> {
				// Uses the application context so the toast still shows if the activity has ended.
				Toast.makeText(app, status, Toast.LENGTH_LONG).show();
				if (!export) {
					// After an import the widget and, if the activity is alive, the page are
					// refreshed to show merged data.
					TodayWidget.changed(app);
					if (!isDestroyed() && !isFinishing()) render();
				}
			});
		});
	}

	// Finishing the sample breath returns to the overview and then opens the launcher.
	void preview() {
		// Saves the scroll position and clears overview handles so receivers don't update views
		// that are no longer shown.
		rememberScroll();
		readingScroll = null;
		updateToday = null;
		serviceStatus = null;
		// The first callback moves to the session-length screen; the second returns to the
		// overview and then the home screen.
		practice = new Breath(this, "练习", ignored -> previewLength(0, 0), () -> {
			render();
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		});
		practice.showStats("1 次", "示例 · 已使用 5 分钟");
		setContentView(practice);
	}

	private void previewLength(int index, long unlockAt) {
		// Only one practice screen is live at a time, which onSaveInstanceState relies on.
		practice = null;
		practiceLength = new SessionLength(this, "练习", index, unlockAt, ignored -> render());
		setContentView(practiceLength);
	}

	void openPicker() {
		choosing = true;
		// Dropped so render() builds a fresh picker.
		folders = null;
		render();
	}
	void openGuide() {
		// Clearing the anchor makes the guide open at its top.
		guideAnchor = null;
		guide = true;
		render();
	}
	void closeGuide() {
		guide = false;
		prefs.edit().putBoolean("guideSeen", true).apply();
		render();
		DailyReportSettings.firstPrompt(this);
	}
	void closePicker() {
		// Releases the picker's resources before its handle is dropped.
		if (folders != null) folders.dispose();
		selectedOnly = false;
		choosing = false;
		folder = null;
		folders = null;
		render();
	}

	@Override
	protected void onDestroy() {
		if (folders != null) folders.dispose();
		if (restoreDialog != null) restoreDialog.dismiss();
		super.onDestroy();
	}

	void openFolder(String path) {
		folder = path;
		render();
	}

	@Override
	public void onBackPressed() {
		// Back from either practice screen returns to the overview.
		if (practice != null || practiceLength != null) {
			render();
			return;
		}
		// Back unwinds in order: close the guide, clear a picker search, leave the selected-only
		// view, leave a folder, then close the picker.
		if (guide) closeGuide();
		else if (choosing && folders.clearSearch()) return;
		else if (choosing && selectedOnly) { selectedOnly = false; render(); }
		else if (choosing && folder != null) openFolder(null);
		else if (choosing) closePicker();
		else super.onBackPressed();
	}

	public static final class ReminderDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Main home = (Main) getActivity();
			EditText field = new EditText(home);
			// An id lets the EditText keep typed text when the dialog is recreated.
			field.setId(android.R.id.edit);
			field.setMaxLines(3);
			field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
			field.setText(home.prefs.getString("phrase", Breath.DEFAULT_PHRASE));
			LinearLayout wrap = home.u.column();
			home.u.pad(wrap, 22, 4);
			wrap.addView(field);
			return new AlertDialog.Builder(home).setTitle("提醒自己的话").setView(wrap)
					.setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
						String phrase = field.getText().toString().trim();
						// Input is trimmed and capped at 64 characters; blank input restores the
						// default phrase.
						home.prefs.edit().putString("phrase",
								phrase.isEmpty() ? Breath.DEFAULT_PHRASE : phrase).apply();
						home.render();
					}).create();
		}
	}

	public static final class PauseTimeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Main home = (Main) getActivity();
			int[] values = {4, 8, 12, 20};
			String[] names = {"4 秒", "8 秒", "12 秒", "20 秒"};
			// A stored value outside the four choices leaves the first item, 4 s, checked.
			int selected = home.prefs.getInt("seconds", 8), checked = 0;
			for (int i = 0; i < values.length; i++) if (values[i] == selected) checked = i;
			return new AlertDialog.Builder(home).setTitle("停顿时长")
					.setSingleChoiceItems(names, checked, (d, which) -> {
						home.prefs.edit().putInt("seconds", values[which]).apply();
						dismiss();
						// Redraws the overview so the new duration appears in its option row.
						home.render();
					}).setNegativeButton("取消", null).create();
		}
	}
}
