package studio.selderia.pause;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/** The view kit every screen is built with: palette, sizes, labels, buttons and backgrounds. */
final class Ui {
    private final Context context;
    final int canvas, ink, secondaryInk, surfaceColor, feature, highlight, accent;
    /** Light tint behind selected cells, chips, the source card and the filter button. */
    final int soft;

    Ui(Context context) {
        this.context = context;
        canvas = context.getColor(R.color.canvas);
        ink = context.getColor(R.color.ink);
        secondaryInk = context.getColor(R.color.secondary_ink);
        surfaceColor = context.getColor(R.color.surface);
        feature = context.getColor(R.color.feature);
        highlight = context.getColor(R.color.highlight);
        accent = context.getColor(R.color.accent);
        soft = (accent & 0x00ffffff) | 0x1f000000;
    }

    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A color of -1 is white. */
    TextView label(CharSequence text, float sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        return label;
    }

    void pad(View view, int horizontalDp, int verticalDp) {
        view.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    }

    /** Empty space of that size along the layout. */
    void gap(LinearLayout parent, int dp) {
        boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
        parent.addView(new Space(context), new LinearLayout.LayoutParams(
                vertical ? 1 : dp(dp), vertical ? dp(dp) : 1));
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Primary buttons are the way out; the others are quieter and outlined. Disabled ones fade. */
    Button button(String text, boolean primary, Runnable click) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        pad(button, 16, 10);
        int fill = context.getColor(primary ? R.color.primary_action : R.color.secondary_button);
        int face = primary ? 0xffffffff : ink;
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        button.setTextColor(new ColorStateList(states,
                new int[]{(face & 0x00ffffff) | 0x73000000, face}));
        GradientDrawable shape = shape(fill, 14);
        shape.setColor(new ColorStateList(states, new int[]{(fill & 0x00ffffff) | 0x66000000, fill}));
        if (!primary) shape.setStroke(dp(1), new ColorStateList(states,
                new int[]{(accent & 0x00ffffff) | 0x66000000, accent}));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(context.getColor(R.color.ripple)), shape, null));
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /** For tappable rows and cards: the shape with a touch ripple. */
    Drawable surface(int color, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(context.getColor(R.color.ripple)),
                shape(color, radiusDp), null);
    }

    /** Quiet rings that fill a card behind its texts; moving ones drift slowly outwards. */
    static class Ripples extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ValueAnimator drift = ValueAnimator.ofFloat(0, 1);
        private final boolean moving;

        Ripples(Context context, boolean moving) {
            super(context);
            this.moving = moving;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(context.getColor(R.color.ripple));
            paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.5f);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (!moving) return;
            drift.setDuration(9000);
            drift.setRepeatCount(ValueAnimator.INFINITE);
            drift.addUpdateListener(ignored -> invalidate());
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (moving) drift.start();
        }

        @Override protected void onDetachedFromWindow() {
            drift.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            float reach = Math.max(getWidth(), getHeight()), step = reach / 5;
            float phase = drift.isRunning() ? (Float) drift.getAnimatedValue() : 0;
            for (int ring = 0; ring < 6; ring++)
                canvas.drawCircle(getWidth(), getHeight(), (ring + phase) * step, paint);
        }
    }
}
