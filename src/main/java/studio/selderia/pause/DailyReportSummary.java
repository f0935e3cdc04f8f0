/*
 * Builds one day's report text as a headline plus multi-line details. It combines per-app usage
 * from HistoryArchive, ranked by UsageRanking, with the day's "left" count from PauseHistory. A
 * missing usage permission or an unavailable archive produces a short status text instead, and
 * every version ends with the left count.
 */
package studio.selderia.pause;

import android.content.Context;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class DailyReportSummary {
  final String headline, details;

  private DailyReportSummary(String headline, String details) {
    this.headline = headline;
    this.details = details;
  }

  static DailyReportSummary load(Context context, LocalDate day) {
    PauseHistory history = PauseHistory.read(context.getSharedPreferences("pause",
            Context.MODE_PRIVATE).getAll(), day, day.plusDays(1));
    // The count is read before the archive so the error texts can still include it.
    long left = history.forDay(day, Collections.emptySet()).left;
    try {
      List<DayHistory.Entry> entries = new HistoryArchive(context).read(day);
      // The cache means each package label is looked up once even though the top app is named
      // twice.
      Map<String, String> names = new HashMap<>();
      return summarize(entries, pkg -> names.computeIfAbsent(pkg,
              key -> UsageRanking.appName(context, key)), left);
    } catch (SecurityException ignored) {
      return status("使用时长待授权", "点此开启「使用情况访问」，查看各应用用时。", left);
    } catch (HistoryArchive.Unavailable ignored) {
      return status("系统暂未返回使用记录", "点此重新查看当天的使用统计。", left);
    }
  }

  private static DailyReportSummary status(String title, String detail, long left) {
    // The headline is the title itself, and the details hold the title, the hint and the count on
    // separate lines.
    return new DailyReportSummary(title,
            title + "\n" + detail + "\n主动放下 " + left + " 次");
  }

  static DailyReportSummary summarize(List<DayHistory.Entry> entries,
                                      Function<String, String> names, long left) {
    if (entries.isEmpty()) {
      return status("暂无应用使用记录", "当天尚无可显示的使用时段。", left);
    }
    UsageRanking ranking = new UsageRanking();
    for (DayHistory.Entry entry : entries) ranking.add(entry);
    List<UsageRanking.App> apps = ranking.sorted(names);
    String appCount = "使用了 " + apps.size() + " 个应用";
    // A total of zero means every session was shorter than a minute, so no duration or app name
    // leads the headline.
    String totalText = ranking.total == 0 ? "每段均不足 1 分钟"
            : "共 " + UsageRanking.elapsed(ranking.total);
    String summary = appCount + " · " + totalText;
    String headline = ranking.total == 0 ? summary
            : names.apply(apps.get(0).pkg) + "用时最多 · " + summary;
    StringBuilder report = new StringBuilder(summary);
    if (ranking.total > 0) report.append("（仅计单次满 1 分钟的记录）");
    // At most five apps are listed; with 8 apps, 5 lines appear followed by "另有 3 个应用".
    int shown = Math.min(5, apps.size());
    for (int i = 0; i < shown; i++) {
      UsageRanking.App app = apps.get(i);
      report.append('\n').append(names.apply(app.pkg)).append("  ")
              .append(app.duration == 0 ? "每段不足 1 分钟"
                      : UsageRanking.elapsed(app.duration));
    }
    if (apps.size() > shown)
      report.append("\n另有 ").append(apps.size() - shown).append(" 个应用");
    report.append("\n主动放下 ").append(left).append(" 次");
    return new DailyReportSummary(headline, report.toString());
  }
}
