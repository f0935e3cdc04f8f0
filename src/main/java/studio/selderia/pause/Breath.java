/*
 * Builds the pause screen shown before an app opens: a header for the app and its optional opening
 * source, a breathing ring drawn around today's open count and usage time, a prompt phrase, and
 * buttons to type a reason, pick a suggested one, go home, snooze, reply once or return to the
 * source. The constructor chooses a stacked, side-by-side or compact arrangement from the screen
 * configuration, and configureVisit, showOpening, setSourceReturn and showStats fill it in
 * afterwards. Decision buttons go through choose, so only the first one taken runs its callback.
 * The reason dialog enables its next button only once remainingCharacters reaches zero, and
 * saveState with restoreState carries an open dialog's draft and selection across recreation.
 */
package studio.selderia.pause;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.text.LineBreakConfig;
import android.icu.text.BreakIterator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

class Breath extends LinearLayout {
    /**
     * Shown when the "pause" preferences hold no "phrase" value.
     */
    static final String DEFAULT_PHRASE = "留意一下，此刻为什么想打开它？";

    /**
     * Minimum count of visible grapheme clusters for a reason; typed reasons and suggestion chips
     * are both held to it.
     */
    private static final int MIN_REASON_LENGTH = 5;

    final Ui u;

    /**
     * Read from preferences with a default of 8; Ring turns it into a half-cycle of seconds * 500
     * ms, so one full in-and-out breath lasts this many seconds.
     */
    final int seconds;

    /**
     * Receives the reason text, whether typed in the dialog or taken from a suggestion chip.
     */
    final Consumer<String> enter;

    final OpeningSourceView sourceCard;

    final TextView count;

    final TextView time;

    private final TextView phrase;

    private final LinearLayout visitActions;

    private final LinearLayout homeActions;

    private Button quickReply;

    private Button sourceReturn;

    /**
     * One-way latch set by choose; restoreState also checks it so a dialog is not reopened after a
     * decision.
     */
    boolean chosen;

    /**
     * Non-null only between askReason creating the dialog and its dismiss listener clearing it,
     * which is what saveState relies on.
     */
    private AlertDialog reasonDialog;

    private EditText reasonField;

    Breath(Context c, String app, Consumer<String> onReason, Runnable back) {
        this(c, app, null, onReason, back);
    }

    Breath(Context c, String app, OpeningSource source, Consumer<String> onReason, Runnable back) {
        super(c);
        enter = onReason;
        u = new Ui(c);
        SharedPreferences p = c.getSharedPreferences("pause", 0);
        seconds = p.getInt("seconds", 8);

        setOrientation(VERTICAL);
        setBackgroundColor(u.canvas);
        u.pad(this, 20, 14);
        LinearLayout head = u.column();
        sourceCard = OpeningSourceView.addHeader(head, u, app, source);
        Configuration screen = c.getResources().getConfiguration();
        // Moves the header into the scrolling content on cramped screens, e.g. fontScale 1.5 with
        // 540 dp height, or any source card with under 480 dp height.
        boolean compactSummary = screen.fontScale >= 1.5f && screen.screenHeightDp < 560
                || source != null && screen.screenHeightDp < 480;
        if (!compactSummary) addView(head);
        // For example 800x400 dp counts as landscape, while 420x380 does not because the width is
        // under 440.
        boolean landscape = screen.screenWidthDp > screen.screenHeightDp
                && screen.screenWidthDp >= 440 && screen.screenHeightDp < 520;
        ScrollView panel = new ScrollView(c);
        panel.setFillViewport(true);
        LinearLayout decision = u.column();
        // Adds end padding so the decision column keeps clear of the source card in the
        // side-by-side arrangement.
        if (landscape && source != null)
            decision.setPaddingRelative(0, 0, u.dp(26), 0);
        BreathingStats statsBlock = new BreathingStats(c, seconds);
        // Wide, non-compact case: ring and scrolling decision panel share a weighted row that
        // fills the remaining height, and only the decision column scrolls.
        if (landscape && !compactSummary) {
            LinearLayout pair = new LinearLayout(c);
            addView(pair, new LayoutParams(-1, 0, 1));
            pair.addView(statsBlock, new LayoutParams(0, -1, 1));
            pair.addView(panel, new LayoutParams(0, -1, 1));
            panel.addView(decision);
            decision.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // Otherwise everything, including the header when compact, sits inside one scroll
            // view.
            addView(panel, new LayoutParams(-1, 0, 1));
            LinearLayout content = u.column();
            panel.addView(content);
            if (compactSummary) content.addView(head);
            if (landscape) {
                LinearLayout pair = new LinearLayout(c);
                pair.setGravity(Gravity.CENTER_VERTICAL);
                content.addView(pair, new LayoutParams(-1, -2));
                pair.addView(statsBlock, new LayoutParams(0, -2, 1));
                // Inserts a spacer 8 dp wide and 1 px tall between the ring and the decision
                // column.
                pair.addView(new View(c), u.dp(8), 1);
                pair.addView(decision, new LayoutParams(0, -2, 1));
            } else {
                content.addView(statsBlock, new LayoutParams(-1, -2, 1));
                content.addView(decision, new LayoutParams(-1, -2));
            }
        }

        // The labels go into the column owned by BreathingStats, whose measured lines the Ring
        // uses to size its ellipse.
        LinearLayout statsBox = statsBlock.stats;
        TextView label = u.label("今日已打开", 16, u.secondaryInk);
        count = u.label("…", 36, u.ink);
        time = u.label("正在读取使用时长", 15, u.secondaryInk);
        time.setTextLocale(Locale.SIMPLIFIED_CHINESE);
        // Phrase-based line breaking exists only from API 33; it works with the Simplified Chinese
        // locale set just before.
        if (Build.VERSION.SDK_INT >= 33)
            time.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        for (TextView t : new TextView[]{label, count, time}) {
            t.setGravity(Gravity.CENTER);
            t.setIncludeFontPadding(false);
            statsBox.addView(t, new LayoutParams(-1, -2));
        }

        phrase = u.label(p.getString("phrase", DEFAULT_PHRASE), 15, u.secondaryInk);
        phrase.setGravity(Gravity.CENTER);
        decision.addView(phrase);
        u.gap(decision, 12);
        // Stays empty until configureVisit or setSourceReturn adds buttons to it.
        visitActions = u.column();
        decision.addView(visitActions);
        decision.addView(u.button("输入打开原因", false, this::askReason));
        u.gap(decision, 6);
        homeActions = new LinearLayout(c);
        decision.addView(homeActions);
        // The home button takes weight 1 so that a snooze button inserted by configureVisit shares
        // the row equally.
        homeActions.addView(u.button("回到桌面", true, () -> choose(back)), new LayoutParams(0, -2, 1));
    }

    /**
     * An empty message keeps the stored phrase. The quick reply button starts hidden and only
     * showOpening with a notification source reveals it, so this must run before showOpening for
     * that button to appear.
     */
    void configureVisit(String message, List<String> suggestions, Runnable onceAndClose,
            Runnable snooze) {
        if (!message.isEmpty()) phrase.setText(message);
        quickReply = u.button("只回这条消息 · 1 分钟", false, () -> choose(onceAndClose));
        quickReply.setVisibility(GONE);
        visitActions.addView(quickReply);

        // The label is added before any chip is known to qualify, so it is hidden again when every
        // suggestion is rejected.
        if (!suggestions.isEmpty()) {
            TextView label = u.label("常用原因", 13, u.secondaryInk);
            visitActions.addView(label);
            HorizontalScrollView scroller = new HorizontalScrollView(getContext());
            scroller.setHorizontalScrollBarEnabled(false);
            LinearLayout wrapper = new LinearLayout(getContext());
            scroller.addView(wrapper);
            for (String reason : suggestions) {
                // Keeps at most three chips; suggestions beyond those are ignored.
                if (wrapper.getChildCount() >= 3) break;
                // Skips suggestions that would not pass the dialog's length rule, e.g. a
                // three-cluster reason leaves 2 remaining and gets no chip.
                if (remainingCharacters(reason) != 0) continue;
                Button chip = u.button(reason, false,
                        () -> choose(() -> enter.accept(reason)));
                chip.setTextSize(14);
                chip.setSingleLine();
                chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setMaxWidth(u.dp(205));
                chip.setContentDescription("使用原因：" + reason);
                LayoutParams chipParams = new LayoutParams(-2, -2);
                chipParams.setMarginEnd(u.dp(6));
                wrapper.addView(chip, chipParams);
            }
            if (wrapper.getChildCount() > 0) {
                visitActions.addView(scroller);
                u.gap(visitActions, 6);
            } else {
                label.setVisibility(GONE);
            }
        }
        Button later = u.button("15 分钟后提醒", false, snooze);
        LayoutParams laterParams = new LayoutParams(0, -2, 1);
        laterParams.setMarginEnd(u.dp(6));
        // Index 0 places snooze before the home button, and its end margin separates the two.
        homeActions.addView(later, 0, laterParams);
    }

    void showOpening(OpeningSource source) {
        // quickReply is null when configureVisit was never called, so only the source card is
        // updated then.
        sourceCard.bind(source);
        if (quickReply != null) {
            quickReply.setVisibility(source != null
                    && source.kind == OpeningSource.Kind.NOTIFICATION ? VISIBLE : GONE);
        }
    }

    void setSourceReturn(String label, Runnable action) {
        // Replaces any earlier return button; a null label just removes the old one.
        if (sourceReturn != null) visitActions.removeView(sourceReturn);
        sourceReturn = null;
        if (label != null) {
            sourceReturn = u.button(label, false,
                    () -> choose(action));
            visitActions.addView(sourceReturn);
        }
    }

    void showStats(String opens, String usage) {
        count.setText(opens);
        time.setText(usage);
    }

    private void choose(Runnable action) {
        // Ignores every call after the first, so double taps or two buttons pressed quickly run
        // only one action.
        if (chosen) return;
        chosen = true;
        action.run();
    }

    // Counts grapheme clusters still missing, ignoring whitespace and format characters.
    private int remainingCharacters(CharSequence value) {
        String text = value.toString();
        BreakIterator cursor = BreakIterator.getCharacterInstance();
        cursor.setText(text);
        int remaining = MIN_REASON_LENGTH;
        int start = cursor.first();
        int end = cursor.next();
        while (end != BreakIterator.DONE) {
            // A cluster counts only if it holds a code point that is neither whitespace, a space
            // character nor a format character, so "a b" counts two and a lone zero-width joiner
            // counts none.
            boolean visible = text.substring(start, end).codePoints().anyMatch(
                    code -> !Character.isWhitespace(code) && !Character.isSpaceChar(code)
                            && Character.getType(code) != Character.FORMAT);
            // Stops scanning once five visible clusters are found, so long text costs no more than
            // needed and the result never goes below zero.
            if (visible && --remaining == 0) break;
            start = end;
            end = cursor.next();
        }
        return remaining;
    }

    void saveState(Bundle out) {
        // Saves nothing unless the reason dialog is currently showing.
        if (reasonDialog == null || !reasonDialog.isShowing()) return;
        out.putString("reasonDraft", reasonField.getText().toString());
        out.putInt("reasonCursor", reasonField.getSelectionEnd());
        out.putInt("reasonSelectionStart", reasonField.getSelectionStart());
    }

    void restoreState(Bundle saved) {
        if (saved == null) return;
        String draft = saved.getString("reasonDraft");
        if (draft == null) return;
        // Posted so the view is attached before a dialog is built; it is skipped if the view has
        // been detached or a choice was already made.
        post(() -> {
            if (!isAttachedToWindow() || chosen) return;
            askReason();
            reasonField.setText(draft);
            int max = draft.length();
            // Clamps stored positions to the draft, e.g. a cursor of 9 on a four-character draft
            // becomes 4; a missing selection start falls back to the cursor.
            int cursor = Math.max(0, Math.min(max, saved.getInt("reasonCursor", max)));
            int selectionStart = Math.max(0, Math.min(max,
                    saved.getInt("reasonSelectionStart", cursor)));
            reasonField.setSelection(selectionStart, cursor);
        });
    }

    private void askReason() {
        EditText input = new EditText(getContext());
        input.setSingleLine();
        input.setHint("这次打开想做什么？");
        input.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        Configuration screen = getResources().getConfiguration();
        // The height threshold rises with large fonts: at 540 dp the keyboard counts as compact
        // with fontScale 1.6 but not with 1.0.
        boolean compactKeyboard = screen.screenHeightDp
                < (screen.fontScale >= 1.5f ? 600 : 500);
        // On short landscape screens the buttons sit in one row beside the field.
        boolean keyboardToolbar = compactKeyboard && screen.screenWidthDp > screen.screenHeightDp;
        LinearLayout box = u.column();
        // No hint in compact mode; updateButton then shows the remaining count on the next button
        // instead.
        TextView hint = compactKeyboard ? null : u.label("至少输入 5 个字符，空格不计", 14, u.secondaryInk);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(box);
        Button inlineNext = keyboardToolbar ? compactAction("下一步") : null;
        Button inlineCancel = keyboardToolbar ? compactAction("取消") : null;
        if (compactKeyboard) {
            input.setHint("打开原因（空格不计）");
        }
        if (keyboardToolbar) {
            u.pad(box, 8, 0);
            box.setOrientation(HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.addView(input, new LayoutParams(0, -2, 1));
            box.addView(inlineCancel);
            box.addView(inlineNext);
        } else {
            u.pad(box, 22, compactKeyboard ? 0 : 6);
            box.addView(input);
            if (!compactKeyboard) {
                builder.setTitle("输入打开原因");
                box.addView(hint);
            }
            // The positive button gets its real listener in the show listener, because
            // AlertDialog.getButton returns nothing before the dialog is shown.
            builder.setNegativeButton("取消", null)
                    .setPositiveButton("下一步", null);
        }
        AlertDialog dialog = builder.create();
        // Published so saveState can read the draft while the dialog is up; the dismiss listener
        // clears both.
        reasonDialog = dialog;
        reasonField = input;
        dialog.setOnDismissListener(ignored -> {
            reasonDialog = null;
            reasonField = null;
        });
        if (inlineCancel != null) inlineCancel.setOnClickListener(ignored -> dialog.dismiss());
        dialog.setOnShowListener(shown -> {
            Button next = keyboardToolbar ? inlineNext
                    : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Reads the text before dismissing, then hands it to choose so the reason is reported
            // only once.
            next.setOnClickListener(ignored -> {
                String reason = input.getText().toString();
                dialog.dismiss();
                choose(() -> enter.accept(reason));
            });
            Runnable updateButton = () -> {
                int needed = remainingCharacters(input.getText());
                // Enables the button only at zero remaining; compact layouts show the shortfall in
                // the button label, others in the hint below the field.
                next.setEnabled(needed == 0);
                if (compactKeyboard) {
                    next.setText(needed == 0 ? "下一步" : "还差 " + needed + " 字");
                } else {
                    hint.setText(input.length() == 0 ? "至少输入 5 个字符，空格不计"
                            : needed == 0 ? "可以继续" : "还差 " + needed + " 个字符");
                }
            };
            updateButton.run();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence value, int start, int before,
                        int count) {}

                @Override
                public void afterTextChanged(Editable value) {
                    updateButton.run();
                }
            });
            // The keyboard's Go action submits only when the button is enabled; returning false
            // otherwise leaves the event to default handling.
            input.setOnEditorActionListener((ignored, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_GO && next.isEnabled()) {
                    next.performClick();
                    return true;
                }
                return false;
            });
        });
        input.requestFocus();
        // Keeps the keyboard open and resizes the dialog so the field and its buttons stay above
        // it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Borderless, single-line button with zero minimum width so cancel and next fit beside the
     * field in the one-row layout.
     */
    private Button compactAction(String text) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setSingleLine();
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        u.pad(button, 6, 0);
        return button;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses an open reason dialog so it does not outlive the view that owns it.
        if (reasonDialog != null && reasonDialog.isShowing()) reasonDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Draws six concentric ovals that swell and shrink with phase, sized by fitToStats to enclose
     * the stats text.
     */
    private static class Ring extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ValueAnimator motion = ValueAnimator.ofFloat(0, 1);
        final LinearLayout stats;
        final float gap;
        final int stroke;
        private final Runnable syncMotion = this::syncMotion;
        /**
         * Watches the system animator duration scale; a change while visible re-syncs the
         * animation on the next frame.
         */
        private final ContentObserver scaleChanges = new ContentObserver(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                if (visible) postOnAnimation(syncMotion);
            }
        };
        private boolean visible;
        float rx, ry, band, phase;

        Ring(Context context, int seconds, LinearLayout statsBlock) {
            super(context);
            stats = statsBlock;
            gap = 4 * getResources().getDisplayMetrics().density;
            stroke = context.getColor(R.color.ring);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            // Repeats forever in reverse mode, so phase runs 0 to 1 and back, each leg taking
            // seconds * 500 ms.
            motion.setDuration(seconds * 500L);
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.setRepeatMode(ValueAnimator.REVERSE);
            motion.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            // Acts only on real visibility changes, keeping observer registration and
            // unregistration paired.
            if (visible == isVisible) return;
            visible = isVisible;
            if (visible) {
                getContext().getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                        false, scaleChanges);
            } else {
                getContext().getContentResolver().unregisterContentObserver(scaleChanges);
                removeCallbacks(syncMotion);
            }
            syncMotion();
        }

        private void syncMotion() {
            // areAnimatorsEnabled is false when animations are turned off system-wide; the
            // animation is then cancelled and phase keeps its last value.
            if (visible && ValueAnimator.areAnimatorsEnabled()) {
                if (!motion.isStarted()) motion.start();
            } else {
                motion.cancel();
            }
        }

        float outerMargin() {
            // Four gaps, i.e. 16 dp, kept between the ring and the view edge.
            return 4 * gap;
        }

        float availableRadius(int width) {
            // Largest horizontal radius the width allows, never below one gap; at 360 px and
            // density 2 it is 180 - 32 = 148.
            return Math.max(gap, width / 2f - outerMargin());
        }

        // Smallest vertical radius for which every text line fits inside the ellipse.
        float minimumHeightRadius(float radiusX) {
            // Line positions are taken relative to the vertical center of the stats column, which
            // is centered in the ring.
            float top = -stats.getMeasuredHeight() / 2f;
            float radiusY = 0;
            for (int i = 0; i < stats.getChildCount(); i++) {
                TextView view = (TextView) stats.getChildAt(i);
                Layout text = view.getLayout();
                if (text != null) for (int line = 0; line < text.getLineCount(); line++) {
                    float minimumX = text.getLineWidth(line) / 2f + gap;
                    // From the ellipse equation a line edge at x needs ry = y / sqrt(1 -
                    // (x/rx)^2); with x 50, rx 100 and y 40, ry is about 46.2. Capping the ratio
                    // at 0.98 keeps the divisor above zero.
                    double minimumRatio = Math.min(0.98, minimumX / Math.max(1f, radiusX));
                    float minimumY = Math.max(Math.abs(text.getLineTop(line) + top),
                            Math.abs(text.getLineBottom(line) + top)) + gap;
                    radiusY = Math.max(radiusY,
                            (float) (minimumY / Math.sqrt(1 - minimumRatio * minimumRatio)));
                }
                top += view.getMeasuredHeight();
            }
            return radiusY;
        }

        void fitToStats() {
            float side = Math.min(getWidth(), getHeight());
            // Default proportions: a 300 px side gives rx 90, ry 86.4 and band 41.4, kept when the
            // text already fits inside.
            rx = side * 0.30f;
            ry = rx * 0.96f;
            band = side * 0.138f;
            if (minimumHeightRadius(rx) <= ry
                    && stats.getMeasuredWidth() / 2f + gap < rx) return;

            // Otherwise rx grows to at least the half-diagonal of the text box, capped by the
            // available width, and jumps to the full available radius if the needed height still
            // exceeds the view.
            float contentRadius = (float) Math.hypot(
                    stats.getMeasuredWidth() / 2f + gap,
                    stats.getMeasuredHeight() / 2f + gap);
            rx = Math.min(availableRadius(getWidth()), Math.max(rx, contentRadius));
            if (minimumHeightRadius(rx) > getHeight() / 2f - outerMargin())
                rx = availableRadius(getWidth());
            ry = Math.max(ry, minimumHeightRadius(rx));
            // With the enlarged ellipse the band shrinks to what the outer margin leaves, so the
            // outermost oval stays inside the view.
            band = outerMargin() - gap / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            for (int i = 0; i < 6; i++) {
                // Spread is scaled so that with band at 0.138 of the side, oval 5 at phase 1
                // reaches exactly band; alpha falls from 150 to 65 outward.
                float spread = band * (.022f * i + .028f * phase) / .138f;
                paint.setColor(stroke);
                paint.setAlpha(150 - 17 * i);
                canvas.drawOval(cx - rx - spread, cy - ry - spread * .96f,
                        cx + rx + spread, cy + ry + spread * .96f, paint);
            }
        }
    }

    /**
     * Stacks the Ring under the centered stats column and measures the text first so the ring
     * height can follow it.
     */
    private final class BreathingStats extends FrameLayout {
        final LinearLayout stats = u.column();
        final Ring ring;

        BreathingStats(Context context, int seconds) {
            super(context);
            ring = new Ring(context, seconds, stats);
            addView(ring, new LayoutParams(-1, -1));
            addView(stats, new LayoutParams(-2, -2, Gravity.CENTER));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // A zero width yields a zero size without measuring children.
            if (width == 0) {
                setMeasuredDimension(0, 0);
                return;
            }
            // Stats are measured at up to 66% of the width with unbounded height before
            // minimumHeightRadius reads their line layouts.
            stats.measure(MeasureSpec.makeMeasureSpec(Math.round(width * 0.66f),
                            MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Height is at least twice the margin plus the vertical radius needed at the widest
            // ellipse, never under 224 dp, then reconciled with the parent's spec.
            int minimumHeight = Math.round(2 * (ring.outerMargin()
                    + ring.minimumHeightRadius(ring.availableRadius(width))));
            int height = resolveSize(Math.max(u.dp(224), minimumHeight), heightSpec);
            ring.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // fitToStats runs after layout because it reads the ring's final width and height.
            ring.fitToStats();
        }
    }
}
