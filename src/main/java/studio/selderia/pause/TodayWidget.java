package studio.selderia.pause;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.time.LocalDate;

/** Home-screen widget: today's put-downs and device time, with a button that opens Main. */
public final class TodayWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        changed(context);
    }

    /** Redraws every placed widget. Usage is read on the archive worker, off the main thread. */
    static void changed(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = manager.getAppWidgetIds(new ComponentName(app, TodayWidget.class));
        if (ids.length == 0) return;
        HistoryArchive.worker.execute(() -> {
            // The same count Main's overview shows as 放下.
            int left = app.getSharedPreferences("pause", Context.MODE_PRIVATE)
                    .getInt(LocalDate.now() + ".leave", 0);
            long usage = Insights.todayUsage(app);
            RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.today_widget);
            views.setTextViewText(R.id.widget_left, "今日放下 " + left + " 次");
            views.setTextViewText(R.id.widget_usage,
                    usage < 0 ? "使用时长待授权" : "今日使用 " + UsageRanking.elapsed(usage));
            views.setOnClickPendingIntent(R.id.widget_open, PendingIntent.getActivity(app, 0,
                    new Intent(app, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(ids, views);
        });
    }
}
