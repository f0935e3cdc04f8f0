package studio.selderia.pause;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

/** Bar chart of Timeline's usage and pause distribution; touching or sliding selects a bar. */
final class UsageBars extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final int bar = 0x59ffffff, chosen;
    private long[] buckets = new long[0];
    private int selected;
    private IntConsumer onSelect;

    UsageBars(Context context) {
        super(context);
        chosen = context.getColor(R.color.highlight);
        setFocusable(true);
    }

    void set(long[] buckets, int selected, IntConsumer onSelect) {
        this.buckets = buckets;
        this.selected = selected;
        this.onSelect = onSelect;
        invalidate();
    }

    private void select(int index) {
        index = Math.max(0, Math.min(buckets.length - 1, index));
        if (index == selected) return;
        selected = index;
        invalidate();
        onSelect.accept(index);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (buckets.length == 0 || getWidth() == 0) return false;
        // The chart sits in a list header; the list must not take the slide over as a scroll.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        select((int) (event.getX() / getWidth() * buckets.length));
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        long highest = 0;
        for (long value : buckets) highest = Math.max(highest, value);
        float slot = (float) getWidth() / Math.max(1, buckets.length), gap = Math.min(slot / 4, 2 * density);
        float radius = Math.min(2 * density, (slot - gap) / 2);
        for (int i = 0; i < buckets.length; i++) {
            // Empty bars keep a 2dp stub so every hour or day has its place on the axis.
            float height = Math.max(2 * density, highest == 0 ? 0 : getHeight() * (float) buckets[i] / highest);
            paint.setColor(i == selected ? chosen : bar);
            canvas.drawRoundRect(i * slot + gap / 2, getHeight() - height, (i + 1) * slot - gap / 2,
                    getHeight(), radius, radius, paint);
        }
    }

    /** A thin track filled to an app's share of the total. */
    static final class Share extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int track, fill;
        private float share;

        Share(Context context) {
            super(context);
            track = context.getColor(R.color.track);
            fill = context.getColor(R.color.accent);
        }

        void set(float share) {
            this.share = share;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float radius = getHeight() / 2f;
            paint.setColor(track);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            paint.setColor(fill);
            canvas.drawRoundRect(0, 0, getWidth() * share, getHeight(), radius, radius, paint);
        }
    }
}
