/*
 * Builds a full-screen picker that asks how long to use an app. A discrete slider over fixed
 * minute steps, two step buttons and tappable scale labels all set the same slider progress, and
 * the progress listener refreshes the text, accessibility state and confirm button. The last step
 * means unlimited and arms a 10-second wait measured on elapsedRealtime; its countdown is
 * re-posted only while the view is visible. Confirm hands the chosen minutes, 0 for unlimited, to
 * the caller's consumer. On short screens or large fonts, the header and confirm button move
 * inside the scroll area.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class SessionLength extends LinearLayout {
    /**
     * Slider progress indexes this array directly, and the trailing 0 means no limit, shown as "∞"
     * on the scale and "无限制" in the value.
     */
    private static final int[] MINUTES = {1, 3, 5, 10, 15, 20, 30, 45, 60, 0};
    private final Ui ui;
    final OpeningSourceView sourceCard;
    final TextView renewalHint;
    private final TextView historyHint;
    final SeekBar slider;
    private final Button shorter;
    private final Button longer;
    private final TextView value;
    private final ScaleLabels labels;
    private final TextView note;
    final Button confirm;
    /**
     * elapsedRealtime instant after which unlimited may be confirmed; the listener resets it to 0
     * whenever a finite step is chosen.
     */
    long unlockAt;
    /**
     * Aggregated visibility from the last callback; the countdown tick is posted only while this
     * is true.
     */
    private boolean visible;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel any pending tick before a new
     * one is posted.
     */
    private final Runnable tick = this::updateConfirm;

    SessionLength(Context context, String app, int index, long savedUnlockAt, IntConsumer open) {
        this(context, app, null, index, savedUnlockAt, open);
    }

    SessionLength(Context context, String app, OpeningSource openingSource,
                  int index, long savedUnlockAt, IntConsumer open) {
        super(context);
        ui = new Ui(context);
        setOrientation(VERTICAL);
        setBackgroundColor(ui.canvas);
        ui.pad(this, 20, 14);

        Configuration configuration = getResources().getConfiguration();
        // A source card adds height, so the compact threshold rises from 360 dp to 480 dp when an
        // openingSource is given.
        int compactBelowDp = openingSource == null ? 360 : 480;
        // 屏幕较矮或字体很大时，标题和确认按钮都放进可滚动区域
        boolean compactPicker = configuration.screenHeightDp < compactBelowDp
            || (configuration.fontScale >= 1.5f && configuration.screenHeightDp < 560);
        ScrollView scroller = new ScrollView(context);
        scroller.setFillViewport(true);
        LinearLayout scrollable = ui.column();
        LinearLayout headerColumn = ui.column();
        sourceCard = OpeningSourceView.addHeader(headerColumn, ui, app, openingSource);
        if (compactPicker) {
            scrollable.addView(headerColumn);
        } else {
            addView(headerColumn);
        }
        // Zero height with weight 1 lets the scroller take all leftover space, which keeps a
        // confirm button added later pinned below it.
        addView(scroller, new LayoutParams(-1, 0, 1));
        scrollable.setGravity(compactPicker ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
            : Gravity.CENTER);
        ui.pad(scrollable, 0, 12);
        scroller.addView(scrollable);

        int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Caps at 500 dp while leaving at least 20 dp on each side; with an opening source, the
        // card narrows further to leave 44 dp on each side.
        int width = Math.min(ui.dp(500), windowWidth - ui.dp(40));
        int contentWidth = width;
        if (openingSource != null) {
            int compactWidth = windowWidth - ui.dp(88);
            contentWidth = Math.min(contentWidth, compactWidth);
        }
        LinearLayout card = ui.column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollable.addView(card, new LayoutParams(contentWidth, -2));
        TextView question = ui.label("这次想用多久？", 22, ui.ink);
        question.setGravity(Gravity.CENTER);
        card.addView(question);
        ui.gap(card, 10);
        renewalHint = ui.label("", 14, ui.secondaryInk);
        renewalHint.setGravity(Gravity.CENTER);
        renewalHint.setVisibility(GONE);
        card.addView(renewalHint);
        historyHint = ui.label("", 14, ui.secondaryInk);
        historyHint.setGravity(Gravity.CENTER);
        historyHint.setVisibility(GONE);
        card.addView(historyHint);

        // 离散滑块；数值显示在上方的步进行中，刻度标签位于滑块下方
        slider = new SeekBar(context, null, 0,
            android.R.style.Widget_Material_SeekBar_Discrete);
        // 固定从左到右，刻度从短到长排列，与“减少/增加”按钮的方向一致
        slider.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Max is the last index, so progress 0 to 9 maps one-to-one onto MINUTES.
        slider.setMax(MINUTES.length - 1);
        slider.setKeyProgressIncrement(1);
        // SeekBar clamps an out-of-range index into 0 to max; the listener is attached only later,
        // so this initial value triggers no reset of unlockAt.
        slider.setProgress(index);
        LinearLayout timeControls = new LinearLayout(context);
        timeControls.setGravity(Gravity.CENTER);
        shorter = stepButton("−", -1);
        longer = stepButton("+", 1);
        timeControls.addView(shorter, ui.dp(50), ui.dp(50));
        value = ui.label("", 38, ui.accent);
        value.setGravity(Gravity.CENTER);
        timeControls.addView(value, new LayoutParams(0, -2, 1));
        timeControls.addView(longer, ui.dp(50), ui.dp(50));
        card.addView(timeControls, new LayoutParams(-1, -2));
        ui.gap(card, 10);
        card.addView(slider, new LayoutParams(-1, ui.dp(48)));
        labels = new ScaleLabels(context);
        // The slider already reports the selected value, so the visual scale is hidden from
        // accessibility services.
        labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(labels, new LayoutParams(-1, -2));
        for (int i = 0; i < MINUTES.length; i++) {
            TextView label = ui.label(MINUTES[i] == 0
                ? "∞" : Integer.toString(MINUTES[i]), 13, ui.secondaryInk);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            label.setMinWidth(ui.dp(26));
            label.setMinHeight(ui.dp(28));
            ui.pad(label, 2, 1);
            final int selected = i;
            // Tapping a label goes through setProgress and fires the same listener as a drag.
            label.setOnClickListener(v -> slider.setProgress(selected));
            label.setFocusable(false);
            labels.addView(label);
        }
        ui.gap(card, 12);
        note = ui.label("", 14, ui.secondaryInk);
        note.setGravity(Gravity.CENTER);
        note.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(note);
        confirm = ui.button("开始使用", false, () -> {
            // Rechecked at click time, because the enabled state is only refreshed when a tick
            // runs.
            if (ready())
                open.accept(minutes());
        });
        LayoutParams action = new LayoutParams(width, -2);
        action.gravity = Gravity.CENTER_HORIZONTAL;
        if (compactPicker) {
            ui.gap(scrollable, 12);
            scrollable.addView(confirm, action);
        } else {
            // 固定在滚动区域下方
            addView(confirm, action);
        }
        // Opening on unlimited with no saved deadline starts a fresh 10-second wait; otherwise the
        // saved value is kept, and a finite step ignores it in ready().
        unlockAt = minutes() == 0 && savedUnlockAt == 0
            ? SystemClock.elapsedRealtime() + 10_000 : savedUnlockAt;
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Any change that lands on unlimited restarts the full 10-second wait, and a
                // finite step clears the deadline to 0.
                unlockAt = minutes() == 0
                    ? SystemClock.elapsedRealtime() + 10_000 : 0;
                updateSelection();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        updateSelection();
    }

    void showHistory(int sampleCount, long averageUse) {
        if (sampleCount <= 0 || averageUse < 0)
            return;
        historyHint.setText("最近 " + sampleCount + " 次平均实际使用 "
            + Interruption.useTime(averageUse));
        historyHint.setVisibility(VISIBLE);
    }

    private Button stepButton(String text, int delta) {
        // No bounds check is needed here: SeekBar clamps progress, and updateSelection disables
        // the button at either end.
        Button button = ui.button(text, false, () -> slider.setProgress(slider.getProgress() + delta));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(22);
        return button;
    }

    private int minutes() {
        return MINUTES[slider.getProgress()];
    }

    private boolean ready() {
        // A finite duration is always ready; only unlimited waits for unlockAt.
        return minutes() != 0 || SystemClock.elapsedRealtime() >= unlockAt;
    }

    private void updateSelection() {
        int selected = slider.getProgress();
        String selectedDuration = minutes() == 0 ? "无限制" : minutes() + " 分钟";
        value.setText(selectedDuration);
        describeSelection(slider, "本次使用时长", selectedDuration);
        describeSelection(shorter, "减少使用时长", selectedDuration);
        describeSelection(longer, "增加使用时长", selectedDuration);
        // Faded with alpha 0.45 as well as disabled, so the end of the range is visible.
        shorter.setEnabled(selected > 0);
        shorter.setAlpha(selected > 0 ? 1 : .45f);
        longer.setEnabled(selected < MINUTES.length - 1);
        longer.setAlpha(selected < MINUTES.length - 1 ? 1 : .45f);
        for (int i = 0; i < MINUTES.length; i++) {
            TextView label = (TextView) labels.getChildAt(i);
            // Only the selected label gets the soft rounded background and accent color; all
            // others are reset each time.
            label.setBackground(i == selected ? ui.shape(ui.soft, 10) : null);
            label.setTextColor(i == selected ? ui.accent : ui.secondaryInk);
        }
        updateConfirm();
    }

    private void describeSelection(View control, String name, String selected) {
        // API 30 以下没有 stateDescription，把当前值并入内容描述
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            control.setContentDescription(name);
            control.setStateDescription(selected);
        } else {
            control.setContentDescription(name + "，" + selected);
        }
    }

    private void updateConfirm() {
        // Clearing first keeps at most one tick pending, however often this runs.
        removeCallbacks(tick);
        long delay = unlockAt - SystemClock.elapsedRealtime();
        boolean ready = minutes() != 0 || delay <= 0;
        confirm.setEnabled(ready);
        String status = "中途切换应用，计时仍会继续。";
        if (minutes() == 0)
            status = (ready ? "现在可以开始使用。" : "无限制需等待 10 秒。")
                + "离开后再次打开会停顿，30 秒内从短信返回可继续。";
        // Only differing text is set, so the polite live region is not updated with identical text
        // every second.
        if (!status.contentEquals(note.getText()))
            note.setText(status);
        // Rounds up: a delay of 9_001 ms shows 10 seconds, and 1 ms still shows 1 second.
        String next = ready ? "开始使用" : (delay + 999) / 1000 + "秒后继续";
        if (!next.contentEquals(confirm.getText()))
            confirm.setText(next);
        if (!ready && visible)
            postDelayed(tick, (delay - 1) % 1000 + 1);
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        this.visible = visible;
        if (visible)
            updateConfirm();
        else
            removeCallbacks(tick);
    }

    /**
     * Places each label centered under its slider step, using the slider's padding so labels line
     * up with the thumb track; labels that would crowd each other force two rows.
     */
    private final class ScaleLabels extends ViewGroup {
        private int rows;
        private int rowHeight;

        ScaleLabels(Context context) {
            super(context);
        }

        private int leftOf(int index, int width) {
            int start = slider.getPaddingLeft();
            int usable = width - start - slider.getPaddingRight();
            int itemWidth = getChildAt(index).getMeasuredWidth();
            // For example, with 900 px usable width and index 3: start + round(2700 / 9) = start +
            // 300.
            int center = start + Math.round((float) (usable * index) / (MINUTES.length - 1));
            // Clamped so the first and last labels stay fully inside the view instead of hanging
            // off the edge.
            return Math.max(0, Math.min(center - itemWidth / 2, width - itemWidth));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Children are measured unconstrained, so each label reports its natural single-line
            // width.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            rows = 1;
            rowHeight = 0;
            int previousRight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(unspecified, unspecified);
                int left = leftOf(i, width);
                // Neighbours closer than 2 dp count as overlapping, and one such pair is enough to
                // switch the whole scale to two rows.
                if (i > 0 && left < previousRight + ui.dp(2))
                    rows = 2;
                previousRight = left + child.getMeasuredWidth();
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // Height is the tallest label times the row count, adjusted by resolveSize to the
            // parent's spec.
            setMeasuredDimension(width, resolveSize(rowHeight * rows, heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int x = leftOf(i, right - left);
                // 标签挤在一起时奇偶交替分成两行
                int y = i % rows * rowHeight;
                // Every child gets the full row height, so shorter labels still center their text
                // vertically.
                child.layout(x, y, x + child.getMeasuredWidth(), y + rowHeight);
            }
        }
    }
}
