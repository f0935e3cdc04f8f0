/*
 * Dialog for picking which apps a statistics view is filtered to. It edits a draft set of package
 * names; the positive button passes the draft to the host Timeline, and the neutral one passes an
 * empty set. App labels come from the host's launcher-label future when it has already finished.
 * Otherwise a single-thread loader resolves them and posts the results back to the UI thread. Each
 * refresh rebuilds the visible list from the labels and the normalized search text, then restores
 * the check marks from the draft. The scroll position is carried across reloads and recreation as
 * the first visible package plus its pixel offset.
 */
package studio.selderia.pause;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** App picker with asynchronous catalogue loading and search filtering. */
public final class StatsFilterDialog extends DialogFragment {
	static final String TAG = "stats-filter";

	/**
	 * Package name to display label. Only these packages can appear in the list.
	 */
	private final Map<String, String> options = new HashMap<>();
	private final Set<String> draft = new HashSet<>();
	/**
	 * Package names backing the adapter, in display order.
	 */
	private final List<String> visible = new ArrayList<>();
	private Timeline timeline;
	private EditText search;
	private Button clear;
	private TextView empty;
	private ListView list;
	private FrameLayout results;
	private ArrayAdapter<String> adapter;
	/**
	 * The running loader. A result whose loader is no longer this one is ignored.
	 */
	private ExecutorService loader;
	private boolean loading, scanFailed;
	/**
	 * Scroll position waiting to be applied once the catalogue loads. It is also saved in place of
	 * the current list position while still pending.
	 */
	private String restoreAnchor;
	private int restoreOffset;

	static StatsFilterDialog create(Set<String> selected) {
		StatsFilterDialog dialog = new StatsFilterDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArrayList("selection", new ArrayList<>(selected));
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle saved) {
		timeline = (Timeline) getActivity();
		Ui ui = new Ui(timeline);
		// A recreated dialog restores the draft, query and scroll state from its saved bundle
		// instead of the original arguments.
		Bundle state = saved == null ? getArguments() : saved;
		draft.clear();
		draft.addAll(state.getStringArrayList("selection"));
		options.clear();
		loader = Executors.newSingleThreadExecutor();
	loading = true;
	restoreAnchor = state.getString("anchor");
	restoreOffset = state.getInt("offset");

		LinearLayout content = ui.column();
		ui.pad(content, 16, 4);
		content.setFocusableInTouchMode(true);
		LinearLayout searchRow = new LinearLayout(timeline);
		searchRow.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(searchRow);
		search = new EditText(timeline);
		search.setTextSize(16);
		search.setSingleLine();
		search.setHint("搜索名称或包名");
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setText(state.getString("query", ""));
		search.setSelection(search.length());
		searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
		clear = new Button(timeline, null, android.R.attr.borderlessButtonStyle);
		clear.setText("×");
		clear.setMinWidth(0);
		clear.setContentDescription("清除搜索");
		clear.setOnClickListener(ignored -> search.setText(""));
		searchRow.addView(clear, ui.dp(48), ui.dp(48));

		results = new FrameLayout(timeline);
		content.addView(results, new LinearLayout.LayoutParams(-1, 0, 1));
		empty = new TextView(timeline);
		empty.setText("没有匹配的应用");
		empty.setGravity(Gravity.CENTER);
		results.addView(empty);
		list = new ListView(timeline);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		results.addView(list);
		// Holds package names but shows each row's label from options.
		adapter = new ArrayAdapter<String>(timeline, android.R.layout.simple_list_item_multiple_choice, visible) {
			@Override
			public View getView(int position, View reused, ViewGroup parent) {
				CheckedTextView view = (CheckedTextView) super.getView(position, reused, parent);
				view.setText(options.get(getItem(position)));
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			String packageName = visible.get(position);
			// The draft, not the list's check state, is the selection, because refresh() clears
			// and rebuilds the check marks.
			if (list.isItemChecked(position)) draft.add(packageName);
			else draft.remove(packageName);
			updateButton();
		});
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A new query drops any pending restore, so the list starts at its top.
				restoreAnchor = null;
				refresh(null, 0);
			}
			public void afterTextChanged(Editable s) {}
		});
		search.setOnEditorActionListener((field, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
			timeline.getSystemService(InputMethodManager.class)
					.hideSoftInputFromWindow(field.getWindowToken(), 0);
			return true;
		});
		loadCatalog();
		return new AlertDialog.Builder(timeline).setTitle("筛选应用").setView(content)
				.setNeutralButton("全部应用", (dialog, which) ->
						timeline.applyFilter(Collections.emptySet()))
				.setNegativeButton("取消", null)
				.setPositiveButton("应用筛选", (dialog, which) -> timeline.applyFilter(draft)).create();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Updated here rather than in onCreateDialog, because the AlertDialog only has its
		// positive button once it is shown.
		updateButton();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putStringArrayList("selection", new ArrayList<>(draft));
		out.putString("query", search.getText().toString());
		out.putString("anchor", restoreAnchor == null ? anchor() : restoreAnchor);
		out.putInt("offset", restoreAnchor == null ? offset() : restoreOffset);
	}

	@Override
	public void onDestroyView() {
		// shutdownNow interrupts a running resolve; clearing the field also makes any result it
		// already posted be ignored.
		if (loader != null) {
			loader.shutdownNow();
			loader = null;
		}
		super.onDestroyView();
	}

	private String anchor() {
		int first = list.getFirstVisiblePosition();
		return first < 0 || first >= visible.size() ? null : visible.get(first);
	}

	private int offset() {
		return list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
	}

	/**
	 * Only acts after a full catalogue load. It looks up labels just for packages not yet known,
	 * without touching the loading or failure state.
	 */
	void include(Set<String> packages) {
		if (loading || loader == null) return;
		Set<String> missing = new HashSet<>(packages);
		missing.removeAll(options.keySet());
		if (!missing.isEmpty()) resolve(missing, false);
	}

	private void loadCatalog() {
		loading = true;
		scanFailed = false;
		Set<String> packages = timeline.recordedPackages();
		// Selected packages are added so they stay listed even if no label source covers them.
		packages.addAll(draft);
		Map<String, String> cached = null;
		// getNow returns null while the future is still running; a failed future also falls
		// through to the asynchronous path.
		try { cached = timeline.launcherLabels().getNow(null); } catch (CompletionException ignored) {}
		if (cached != null && cached.keySet().containsAll(packages)) {
			options.putAll(cached);
			options.remove(timeline.getPackageName());
			loading = false;
			refresh(restoreAnchor, restoreOffset);
			restoreAnchor = null;
			return;
		}
		refresh(null, 0);
		resolve(packages, true);
	}

	private void resolve(Set<String> packages, boolean launcherCatalog) {
		ExecutorService job = loader;
		Timeline host = timeline;
		// Only the full catalogue load waits on the launcher labels; include() resolves names
		// individually.
		CompletableFuture<Map<String, String>> pending = launcherCatalog ? host.launcherLabels() : null;
		job.execute(() -> {
			Map<String, String> labels = new HashMap<>();
			boolean loadFailed = false;
			if (pending != null) {
				try {
					labels.putAll(pending.join());
				} catch (CompletionException failure) {
					// A failed launcher lookup still falls back to reading each requested
					// package's name, and it marks the load as failed.
					loadFailed = true;
				}
			}
			for (String packageName : packages) {
				// Stops early once shutdownNow has interrupted this loader.
				if (Thread.currentThread().isInterrupted()) return;
				if (!labels.containsKey(packageName)) labels.put(packageName, host.readName(packageName));
			}
			labels.remove(host.getPackageName());
			boolean failed = loadFailed;
			boolean complete = launcherCatalog;
			host.runOnUiThread(() -> {
				if (loader != job) return;
				// The scroll position is captured before the labels change, so the same package
				// stays in view after sorting.
				String anchor = restoreAnchor == null ? anchor() : restoreAnchor;
				int offset = restoreAnchor == null ? offset() : restoreOffset;
				options.putAll(labels);
				if (complete) {
					loading = false;
					scanFailed = failed;
				}
				restoreAnchor = null;
				refresh(anchor, offset);
				// Picks up packages recorded while the catalogue was loading.
				if (complete) include(host.recordedPackages());
			});
		});
	}

	/**
	 * NFKC folding, trimming and root-locale lower-casing let width and case differences still
	 * match. An empty query matches every app.
	 */
	private static String normalize(String value) {
		return Normalizer.normalize(value, Normalizer.Form.NFKC)
				.trim()
				.toLowerCase(Locale.ROOT);
	}

	private void refresh(String anchor, int offset) {
		String query = normalize(search.getText().toString());
		visible.clear();
		for (String packageName : options.keySet()) {
			String name = options.get(packageName);
			String key = normalize(name + " " + packageName);
			if (key.contains(query)) visible.add(packageName);
		}
		// Sorted by label, and by package name when labels are equal.
		visible.sort(Comparator.<String, String>comparing(options::get)
				.thenComparing(Comparator.naturalOrder()));
		list.clearChoices();
		adapter.notifyDataSetChanged();
		for (int index = 0; index < visible.size(); index++) {
			if (draft.contains(visible.get(index))) list.setItemChecked(index, true);
		}
		int target = anchor == null ? -1 : visible.indexOf(anchor);
		// An anchor that is missing or no longer visible scrolls to the top with no offset.
		list.setSelectionFromTop(Math.max(0, target), target < 0 ? 0 : offset);
		empty.setText(loading ? "正在读取应用…"
				: scanFailed ? "暂时无法读取应用，点此重试" : "没有匹配的应用");
		// The empty text only retries the catalogue load after a failure.
		empty.setOnClickListener(!loading && scanFailed ? ignored -> loadCatalog() : null);
		empty.setClickable(!loading && scanFailed);
		empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
		list.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
		// Reserves eight rows while loading, otherwise one to eight rows of 48 dp. Example: three
		// matches at density 2 give 3 × 48 × 2 = 288 pixels.
		int rows = loading ? 8 : Math.max(1, Math.min(8, visible.size()));
		int height = Math.round(rows * 48 * getResources().getDisplayMetrics().density);
		if (results.getLayoutParams().height != height)
			results.setLayoutParams(new LinearLayout.LayoutParams(-1, height, 1));
		clear.setVisibility(search.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private void updateButton() {
		Dialog dialog = getDialog();
		if (!(dialog instanceof AlertDialog)) return;
		Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null)
				button.setText(draft.isEmpty() ? "应用筛选" : "应用筛选 (" + draft.size() + ")");
	}
}
