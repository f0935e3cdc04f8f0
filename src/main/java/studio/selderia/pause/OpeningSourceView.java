/*
 * Shows a card explaining how an app was opened or why it paused, plus a dialog with the fuller
 * detail and any notification preview. addHeader adds a heading and the card to a column, bind
 * pushes each new OpeningSource into the views, and showDetails and updateDialog manage the
 * dialog. The current source, the revealed flag and the open dialog are shared: bind and
 * concealPreview can change them while a dialog is showing, and the dismiss listener resets them.
 * A compact layout, fixed at construction, collapses the card to one line with a details button.
 */
package studio.selderia.pause;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class OpeningSourceView extends LinearLayout {
    /**
     * Fixed at construction from the screen configuration; bind and the accessibility setup branch
     * on it, so the layout never switches mode later.
     */
    private final boolean compact;
    private final SourceIcon icon;
    private final TextView caption;
    private final TextView title;
    private final TextView detail;
    private final TextView preview;
    private final LinearLayout quote;
    /**
     * Created only in compact mode, where it is the only way to open the dialog.
     */
    private Button more;

    private OpeningSource current;
    /**
     * Whether the dialog includes the notification preview; it starts false and is reset when the
     * kind or preview changes or the dialog closes.
     */
    private boolean revealed;
    /**
     * Non-null only while a details dialog is open; showDetails refuses to open a second one.
     */
    private AlertDialog detailsDialog;

    /**
     * The heading takes one of three forms: a fixed prefix plus the app name when there is no
     * source, a continuing wording for CONTINUATION, and an about-to-open wording otherwise. With
     * a null source the card stays hidden because bind hides it.
     */
    static OpeningSourceView addHeader(LinearLayout root, Ui ui, String app, OpeningSource source) {
        String heading = source == null ? "一息   /   " + app
                : (source.kind == OpeningSource.Kind.CONTINUATION
                ? "继续使用「" + app + "」" : "即将打开「" + app + "」");
        TextView name = ui.label(heading, 17, ui.ink);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(name);
        OpeningSourceView card = new OpeningSourceView(root.getContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = ui.dp(8);
        root.addView(card, p);
        card.bind(source);
        return card;
    }

    OpeningSourceView(Context context) {
        super(context);
        Ui ui = new Ui(context);
        Configuration cfg = getResources().getConfiguration();
        // Example: a 520dp-high screen is compact at font scale 1.5 but not at 1.3; any screen
        // under 480dp is compact.
        compact = cfg.screenHeightDp < 480
                || (cfg.fontScale >= 1.5f && cfg.screenHeightDp < 560);
        setOrientation(HORIZONTAL);
        setGravity(compact ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        setBackground(ui.shape(ui.soft, 16));
        ui.pad(this, compact ? 10 : 14, compact ? 0 : 10);

        // In full mode the card is one accessibility node, read through the content description
        // set in bind, with its text children hidden. In compact mode the card and column step
        // aside, so the title and button are reached separately.
        setImportantForAccessibility(compact
                ? IMPORTANT_FOR_ACCESSIBILITY_NO
                : IMPORTANT_FOR_ACCESSIBILITY_YES);
        // setScreenReaderFocusable exists only from API 28, so older systems rely on the
        // importance flags alone.
        if (Build.VERSION.SDK_INT >= 28) setScreenReaderFocusable(!compact);
        if (!compact) {
            setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        icon = new SourceIcon(context, ui.accent);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.dp(25), ui.dp(25));
        ip.topMargin = compact ? 0 : ui.dp(2);
        ip.setMarginEnd(ui.dp(compact ? 8 : 11));
        addView(icon, ip);

        LinearLayout copy = ui.column();
        copy.setImportantForAccessibility(compact
                ? IMPORTANT_FOR_ACCESSIBILITY_NO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        caption = ui.label("", 12, ui.secondaryInk);
        title = ui.label("", compact ? 15 : 19, ui.ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (compact) {
            caption.setVisibility(GONE);
            // With the card not a live region in compact mode, the title carries the polite
            // announcement of changes.
            title.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        detail = ui.label("", 14, ui.secondaryInk);
        preview = ui.label("", 14, ui.ink);
        // The card never shows notification text itself: this fixed accent-coloured prompt sits in
        // the quote row, and the contents appear only in the dialog.
        preview.setText("查看通知内容 ›");
        preview.setTextColor(ui.accent);
        for (TextView item : new TextView[]{caption, title, detail}) {
            item.setIncludeFontPadding(false);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            // The caption sits flush at the top; later rows get 3dp spacing except in compact
            // mode.
            tp.topMargin = compact || item == caption ? 0 : ui.dp(3);
            copy.addView(item, tp);
        }

        // Quote row: a thin vertical rule followed by the prompt, shown by bind only when a
        // preview exists.
        quote = new LinearLayout(context);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
        qp.topMargin = ui.dp(5);
        qp.setMarginStart(ui.dp(2));
        copy.addView(quote, qp);
        View rule = new View(context);
        rule.setBackground(ui.shape(context.getColor(R.color.contour), 1));
        quote.addView(rule, new LinearLayout.LayoutParams(ui.dp(2), -1));
        preview.setIncludeFontPadding(false);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -2, 1);
        pp.setMarginStart(ui.dp(8));
        quote.addView(preview, pp);

        if (compact) {
            more = new Button(context, null, android.R.attr.borderlessButtonStyle);
            more.setText("详情");
            more.setTextSize(14);
            more.setTextColor(ui.accent);
            more.setSingleLine();
            more.setMinWidth(ui.dp(48));
            more.setMinHeight(ui.dp(48));
            ui.pad(more, 6, 0);
            // Passing hasPreview() makes the dialog open with the preview already shown whenever
            // there is one.
            more.setOnClickListener(v -> showDetails(hasPreview()));
            addView(more, new LinearLayout.LayoutParams(-2, -2));
        }
        // Hidden until bind receives a non-null source.
        setVisibility(GONE);
    }

    void bind(OpeningSource source) {
        // revealed survives a rebind only when the old and new source share kind and preview, so
        // refreshed but identical content keeps an opened preview visible while anything new
        // starts hidden again.
        if (current == null || source == null || current.kind != source.kind
                || !TextUtils.equals(current.preview, source.preview)) {
            revealed = false;
        }
        current = source;
        if (source == null) {
            // The dismiss listener then clears the dialog reference and the revealed state.
            if (detailsDialog != null) detailsDialog.dismiss();
            setVisibility(GONE);
            setContentDescription(null);
            return;
        }
        icon.show(source.kind);
        // An open dialog is refreshed in place with the new title, message and button state.
        if (detailsDialog != null) updateDialog();
        if (compact) {
            // Compact mode folds the caption into the title line as a prefix and hides detail and
            // quote; the button label names the notification contents when there is a preview.
            String state = source.kind == OpeningSource.Kind.CONTINUATION
                    ? "停顿原因" : "打开方式";
            title.setText(state + " · " + source.title);
            more.setText(hasPreview() ? "查看通知内容" : "详情");
            detail.setVisibility(GONE);
            quote.setVisibility(GONE);
            setVisibility(VISIBLE);
            return;
        }
        String heading = source.kind == OpeningSource.Kind.CONTINUATION
                ? "本次停顿原因" : "本次打开方式";
        caption.setText(heading);
        title.setText(source.title);
        detail.setText(source.detail);
        detail.setVisibility(TextUtils.isEmpty(source.detail) ? GONE : VISIBLE);
        quote.setVisibility(hasPreview() ? VISIBLE : GONE);
        // The whole card becomes the tap target only when there is a preview, opening the dialog
        // with it revealed; otherwise click and focus are removed.
        setOnClickListener(hasPreview() ? v -> showDetails(true) : null);
        setClickable(hasPreview());
        setFocusable(hasPreview());
        StringBuilder accessibleText = new StringBuilder(heading)
                .append('\n').append(source.title);
        if (!TextUtils.isEmpty(source.detail)) accessibleText.append('\n').append(source.detail);
        if (hasPreview()) accessibleText.append("\n查看通知内容");
        // The description is replaced only when its text differs, so rebinding the same source
        // leaves it untouched.
        if (!TextUtils.equals(accessibleText, getContentDescription())) {
            setContentDescription(accessibleText.toString());
        }
        setVisibility(VISIBLE);
    }

    private boolean hasPreview() {
        // Only NOTIFICATION sources with non-empty preview text count; other kinds never expose a
        // preview.
        return current != null && current.kind == OpeningSource.Kind.NOTIFICATION
                && !TextUtils.isEmpty(current.preview);
    }

    private String detailMessage() {
        // Example: detail D and preview P give D, a blank line, then P once revealed, and just D
        // before; an empty detail gives only P.
        if (!revealed || !hasPreview()) return current.detail;
        return TextUtils.isEmpty(current.detail)
                ? current.preview
                : current.detail + "\n\n" + current.preview;
    }

    private void showDetails(boolean showPreview) {
        if (current == null) return;
        if (detailsDialog != null) return;
        // The argument can reveal the preview only when one exists; a later bind may reset this
        // while the dialog stays open.
        revealed = showPreview && hasPreview();
        detailsDialog = new AlertDialog.Builder(getContext())
                .setTitle(current.title)
                .setMessage(detailMessage())
                .setNeutralButton("查看通知内容", null)
                .setPositiveButton("关闭", null)
                .create();
        // Only the dialog still held is cleared, and closing it hides the preview again for the
        // next opening.
        detailsDialog.setOnDismissListener(dialog -> {
            if (detailsDialog == dialog) {
                detailsDialog = null;
                revealed = false;
            }
        });
        detailsDialog.show();
        // Must follow show(), because AlertDialog creates its buttons only then; this sets the
        // neutral button's visibility and handler.
        updateDialog();
    }

    private void updateDialog() {
        detailsDialog.setTitle(current.title);
        detailsDialog.setMessage(detailMessage());
        Button showContent = detailsDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        showContent.setVisibility(hasPreview() && !revealed ? VISIBLE : GONE);
        // Setting the listener on the button directly replaces AlertDialog's auto-dismiss, so a
        // tap reveals the preview in the open dialog and then hides the button.
        showContent.setOnClickListener(v -> {
            revealed = true;
            updateDialog();
        });
    }

    /**
     * Closes the dialog only if it is showing the preview, leaving an unrevealed dialog open;
     * revealed is cleared either way.
     */
    void concealPreview() {
        if (revealed && detailsDialog != null) detailsDialog.dismiss();
        revealed = false;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The clickable full card is announced as a button.
        if (!compact && isClickable()) info.setClassName(Button.class.getName());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here keeps the dialog from outliving the view's window.
        if (detailsDialog != null) detailsDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /** Stroke glyphs for each opening kind, drawn in a 24x24 space. */
    private static final class SourceIcon extends View {
        /**
         * Styling is fixed; only the path changes per kind.
         */
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        SourceIcon(Context context, int color) {
            super(context);
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.7f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        void show(OpeningSource.Kind kind) {
            // Coordinates are in a 24-unit square; onDraw scales them to the view's actual size.
            path.reset();
            switch (kind) {
                case HOME:
                    path.moveTo(2.5f, 10.5f); path.lineTo(12f, 3f); path.lineTo(21.5f, 10.5f);
                    path.moveTo(5f, 9f); path.lineTo(5f, 20f); path.lineTo(10f, 20f);
                    path.lineTo(10f, 14f); path.lineTo(14f, 14f); path.lineTo(14f, 20f);
                    path.lineTo(19f, 20f); path.lineTo(19f, 9f);
                    break;
                case APP_LIST:
                    // x takes 5, 12 and 19, giving a three-by-two grid of dots.
                    for (int x = 5; x <= 19; x += 7) {
                        path.addCircle(x, 8, 1.35f, Path.Direction.CW);
                        path.addCircle(x, 16, 1.35f, Path.Direction.CW);
                    }
                    break;
                case RECENTS:
                    path.addRoundRect(3f, 7f, 17f, 20f, 2f, 2f, Path.Direction.CW);
                    path.moveTo(8f, 3.5f); path.lineTo(19f, 3.5f); path.quadTo(21f, 3.5f, 21f, 5.5f);
                    path.lineTo(21f, 15f);
                    break;
                case NOTIFICATION:
                    path.moveTo(4f, 17f); path.quadTo(6f, 14f, 6f, 10f);
                    path.cubicTo(6f, 2f, 18f, 2f, 18f, 10f); path.quadTo(18f, 14f, 20f, 17f);
                    path.close();
                    path.moveTo(10f, 20f); path.quadTo(12f, 22f, 14f, 20f);
                    break;
                case APP:
                    path.moveTo(10f, 5f); path.lineTo(5f, 5f); path.quadTo(3f, 5f, 3f, 7f);
                    path.lineTo(3f, 18f); path.quadTo(3f, 20f, 5f, 20f); path.lineTo(16f, 20f);
                    path.quadTo(18f, 20f, 18f, 18f); path.lineTo(18f, 14f);
                    path.moveTo(11f, 13f); path.lineTo(20f, 4f); path.moveTo(14f, 4f);
                    path.lineTo(20f, 4f); path.lineTo(20f, 10f);
                    break;
                case CONTINUATION:
                    path.addCircle(12f, 12f, 8.5f, Path.Direction.CW);
                    path.moveTo(12f, 7f); path.lineTo(12f, 12f); path.lineTo(16f, 14.5f);
                    break;
                case UNKNOWN:
                    path.addCircle(12f, 12f, 8.5f, Path.Direction.CW);
                    path.moveTo(9.5f, 9.5f); path.cubicTo(10f, 6.5f, 15f, 6.5f, 15f, 9.5f);
                    path.cubicTo(15f, 11.5f, 12f, 12f, 12f, 13.5f); path.moveTo(12f, 16.5f);
                    // A 0.2-unit segment drawn with the round cap renders as a dot.
                    path.lineTo(12f, 16.7f);
                    break;
            }
            // A redraw is requested because the path is only drawn in onDraw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Example: at 25dp each unit becomes 25dp/24 on both axes, and the 1.7 stroke width
            // scales with it.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawPath(path, pen);
            canvas.restore();
        }
    }
}
