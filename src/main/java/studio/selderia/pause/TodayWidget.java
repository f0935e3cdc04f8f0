package studio.selderia.pause;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

// SKELETON: issue 10
public final class TodayWidget extends AppWidgetProvider {
    static void changed(Context context) {}
}
