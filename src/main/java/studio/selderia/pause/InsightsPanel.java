/*
 * Renders an InsightsSummary as a vertical card of sections, each a bold heading followed by
 * secondary-ink text lines. bind clears and rebuilds every child on each call, and adds a section
 * only when its data is non-empty. Package names are shown through the name function. Outside
 * detail mode, origin rows are tappable and pass their package to open. The panel hides itself
 * when bind adds nothing.
 */
package studio.selderia.pause;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

final class InsightsPanel extends LinearLayout {
    private final Ui u;
    private final Function<String, String> name;
    private final Consumer<String> open;

    InsightsPanel(Context c, Ui u, Function<String, String> name, Consumer<String> open) {
        super(c);
        this.u = u;
        this.name = name;
        this.open = open;
        setOrientation(VERTICAL);
        u.pad(this, 14, 12);
        setBackground(u.shape(u.surfaceColor, 16));
    }

    private void heading(String label) {
        // The gap is added only between sections, so the first heading sits flush with the card
        // padding.
        if (getChildCount() > 0) u.gap(this, 12);
        TextView title = u.label(label, 15, u.ink);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        addView(title);
    }

    private TextView line(String value) {
        TextView l = u.label(value, 14, u.secondaryInk);
        u.pad(l, 0, 3);
        addView(l);
        return l;
    }

    /**
     * Maps origin kind keys recorded in InsightsSummary.origins to display labels; any other key
     * gets the fallback label.
     */
    private static String originName(String k) {
        switch (k) {
            case "app": return "其他应用";
            case "recents": return "最近任务";
            case "notification": return "通知";
            case "home": return "桌面";
            case "app_list": return "应用列表";
            default: return "来源不明";
        }
    }

    void bind(InsightsSummary s, boolean detail, boolean recent, boolean all) {
        removeAllViews();
        if (!s.origins.isEmpty()) {
            heading("打开来源");
            Map<String, Integer> counts = new HashMap<>();
            // A package's total is the sum of its per-kind counts, e.g. {home: 2, notification: 1}
            // gives 3.
            s.origins.forEach((pkg, kinds) ->
                    counts.put(pkg, kinds.values().stream().mapToInt(Integer::intValue).sum()));
            // ranked orders by count descending and breaks ties by package name ascending, so the
            // order is stable between rebinds.
            List<String> packages = InsightsSummary.ranked(counts,
                    java.util.Comparator.naturalOrder());
            int size = packages.size();
            // The collapsed view shows at most three packages; all shows every one.
            int limit = all ? size : Math.min(size, 3);
            for (int i = 0; i < limit; i++) {
                String pkg = packages.get(i);
                Map<String, Integer> kinds = s.origins.get(pkg);
                List<String> labels = new ArrayList<>();
                for (String k : InsightsSummary.ranked(kinds, java.util.Comparator.naturalOrder()))
                    labels.add(originName(k) + " " + kinds.get(k) + " 次");
                String text = name.apply(pkg) + "打开 " + counts.get(pkg) + " 次\n"
                        + String.join("  ·  ", labels);
                TextView item = line(text);
                // Rows are only tappable outside detail mode, and the 48dp minimum height gives
                // them a usable touch target.
                if (!detail) {
                    item.setMinHeight(u.dp(48));
                    item.setOnClickListener(v -> open.accept(pkg));
                }
            }
            // The toggle rebinds the same summary with all inverted, so expanding or collapsing
            // rebuilds every section. It appears only when more than three packages exist.
            if (packages.size() > 3) {
                addView(u.button(all ? "收起来源" : "查看全部 " + packages.size() + " 个应用",
                        false, () -> bind(s, detail, recent, !all)));
            }
        }
        // Shown when any of the four home-prompt outcome counters is positive, even if held and
        // returned are both zero.
        if (s.held + s.returned + s.pending + s.unconfirmed > 0) {
            heading("回桌面后的 10 分钟");
            line(s.held + " 次没有再打开  ·  " + s.returned + " 次又打开");
            List<String> notes = new ArrayList<>();
            if (s.pending > 0) notes.add(s.pending + " 次观察中");
            if (s.unconfirmed > 0) notes.add(s.unconfirmed + " 次缺少完整记录");
            if (!notes.isEmpty()) line(String.join("  ·  ", notes));
        }
        if (!s.unlocks.isEmpty()) {
            heading("解锁后首先打开");
            List<String> top = InsightsSummary.ranked(s.unlocks,
                    java.util.Comparator.naturalOrder());
            List<String> labels = new ArrayList<>();
            // Unlock apps are always capped at the top three, independent of the all flag.
            for (String pkg : top.subList(0, Math.min(3, top.size())))
                labels.add(name.apply(pkg) + " " + s.unlocks.get(pkg) + " 次");
            line(String.join("  ·  ", labels));
        }
        // peak is computed once; it is empty when no renewal fell in the seven-day rhythm window.
        String peak = s.peak();
        if (s.renewals > 0 || !peak.isEmpty()) {
            heading("追加使用时长");
            if (s.renewals > 0) {
                String text = "所选期间续用 " + s.renewals + " 次";
                if (s.renewalMinutes > 0) text += "，追加 " + s.renewalMinutes + " 分钟";
                if (s.unlimitedRenewals > 0) text += "，其中 " + s.unlimitedRenewals + " 次不限时";
                line(text);
            }
            // recent selects the wording for a window ending today versus one ending at the
            // selected date, matching how InsightsSummary caps that window.
            if (!peak.isEmpty())
                line((recent ? "最近 7 天" : "截至所选日期的 7 天") + "，" + peak);
        }
        if (s.finished > 0) {
            heading("主动结束");
            line("点击「办完了」 " + s.finished + " 次");
        }
        // Hiding on zero children keeps an empty card from showing when every section was skipped.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
