/*
 * Builds a setup screen into main.body listing permission cards, each showing whether a permission
 * is granted and opening a system settings screen when tapped. item builds each card and returns a
 * Consumer that redraws its status; only the accessibility card's updater is kept, in
 * main.serviceStatus, so the caller can refresh it later. Taps go through launch, which tries the
 * card's intent and then falls back to more general settings screens, ending with a toast. The
 * final button hands control back through main.closeGuide.
 */
package studio.selderia.pause;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

final class Guide {
    final Main main;
    final Ui u;
    Guide(Main main){this.main=main;u=main.u;}
    void show() {
        main.body.addView(u.label("权限与后台运行",28,u.ink));
        u.gap(main.body,8);
        main.body.addView(u.label("开启应用拦截，再选择希望在打开前停顿的应用。",15,u.secondaryInk));
        main.serviceStatus=item("应用拦截","在系统无障碍设置里打开「一息 · 应用停顿」。",Gate.isEnabled(main),new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        Intent notificationIntent=new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // On API 30 and later the card opens the detail page for the MediaAccess listener itself,
        // identified by its flattened component name; older versions get the general listener
        // list.
        if(Build.VERSION.SDK_INT>=30){var component=new ComponentName(main,MediaAccess.class);notificationIntent=new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,component.flattenToString());}
        item("通知来源与媒体暂停","开启通知使用权后，点通知进入应用时可点开查看摘要，停顿时也可暂停支持系统媒体控制的音乐或视频。",MediaAccess.granted(main),notificationIntent);
        item("应用使用情况","用于统计各应用的使用时长和生成每日报告。",DailyUsage.authorized(main),new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,uri()));

        // This card appears only while the daily report alarm is enabled, and its action asks for
        // notification permission through DailyReportSettings instead of launching an intent.
        if(DailyReportAlarm.enabled(main))item("每日报告通知","每天 "+DailyReportSettings.clock(DailyReportAlarm.minuteOfDay(main))+" 发送当天的使用汇总。",DailyReportAlarm.notificationsAllowed(main),()->DailyReportSettings.requestNotifications(main));

        var power=main.getSystemService(PowerManager.class);
        boolean ignoringBattery=power.isIgnoringBatteryOptimizations(main.getPackageName());
        // When the app is already exempt, the card opens the general optimization list; otherwise
        // it opens the direct request for this package.
        item("忽略电池优化","允许一息在手机待机时保持拦截服务。",ignoringBattery,ignoringBattery?new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS):new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,uri()));
        // The extra background section is shown only when the manufacturer or brand matches,
        // compared case-insensitively.
        if(Build.MANUFACTURER.equalsIgnoreCase("OPPO")||Build.BRAND.equalsIgnoreCase("OPPO")){
            main.section("ColorOS 后台保护");
            main.body.addView(u.label("打开应用详情，进入「耗电管理」并选择「完全允许后台行为」。如需设置自启动，可在系统设置中搜索「自启动管理」。",15,u.secondaryInk));
            main.option("应用耗电管理","打开应用详情",()->launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri())));
            main.option("自启动管理","打开系统设置",()->launch(new Intent(Settings.ACTION_SETTINGS)));
        }
        u.gap(main.body,16);
        main.body.addView(u.button("进入一息",true,main::closeGuide));
    }
    /**
     * A "package:" URI for this app, used by settings intents that target a single app.
     */
    private Uri uri(){return Uri.parse("package:"+main.getPackageName());}
    private Consumer<Boolean> item(String name,String help,boolean enabled,Intent action){return item(name,help,enabled,()->launch(action));}
    /**
     * The title takes all leftover width through weight 1, so the status text stays at the right
     * edge; the returned updater changes the status text, colour, weight and spoken description
     * together.
     */
    private Consumer<Boolean> item(String name,String help,boolean enabled,Runnable action){
        u.gap(main.body,8);var card=u.column();u.pad(card,16,14);card.setBackground(u.surface(u.surfaceColor,16));
        var titleRow=new LinearLayout(main);titleRow.setGravity(Gravity.CENTER_VERTICAL);
        var title=u.label(name,17,u.ink);title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        titleRow.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        var status=u.label("",14,u.ink);titleRow.addView(status);card.addView(titleRow);u.gap(card,4);card.addView(u.label(help,14,u.secondaryInk));
        card.setFocusable(true);
        Consumer<Boolean> update=value->{
            status.setText(value?"已开启  ›":"去开启  ›");status.setTextColor(value?u.secondaryInk:u.ink);
            status.setTypeface(Typeface.DEFAULT,value?Typeface.NORMAL:Typeface.BOLD);
            card.setContentDescription(name+"，"+(value?"已开启":"未开启，去开启")+"。"+help);
        };
        // The initial state is applied before the card is attached, so it never shows an empty
        // status.
        update.accept(enabled);card.setOnClickListener(v->action.run());main.body.addView(card);return update;
    }
    /**
     * Returns false instead of throwing when no activity handles the intent or the launch is
     * refused.
     */
    private boolean open(Intent intent){try{main.startActivity(intent);return true;}catch(ActivityNotFoundException|SecurityException ignored){return false;}}
    private void launch(Intent intent){
        // Each fallback is tried only after the previous launch failed, for example a usage access
        // intent carrying a package URI is retried without it, and a refused battery request opens
        // the optimization list.
        if(open(intent))return;var action=intent.getAction();
        if(Build.VERSION.SDK_INT>=30&&Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS.equals(action)&&open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)))return;
        if(Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(action)&&open(new Intent(action)))return;
        if(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)&&open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))return;
        // App details is the last resort; only if that also fails does the user get a toast.
        if(!open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri())))Toast.makeText(main,"当前无法打开系统设置",Toast.LENGTH_SHORT).show();
    }
}
