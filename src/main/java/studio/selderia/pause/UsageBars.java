package studio.selderia.pause;

import android.content.Context;
import android.view.View;

import java.util.function.IntConsumer;

// SKELETON: issue 5
final class UsageBars extends View {
    UsageBars(Context context) { super(context); }

    void set(long[] buckets, int selected, IntConsumer onSelect) {}

    static final class Share extends View {
        Share(Context context) { super(context); }

        void set(float share) {}
    }
}
