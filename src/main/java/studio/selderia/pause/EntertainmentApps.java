/*
 * Decides whether a package is entertainment. It first uses a package table read once from the
 * folders.txt asset when the object is built, and otherwise uses the category the installed app
 * declares. contains only looks things up and never changes the table.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 按本地分类库与系统 category 判断 App 是否属于娱乐类，不走网络。
 */
final class EntertainmentApps {
    private final Map<String, Boolean> rules = new HashMap<>();

    EntertainmentApps(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("folders.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is a category name followed by space-separated package names. Packages
                // under the other categories are stored as false, so the table overrules the
                // system category for them. A package listed twice keeps its last line's value.
                String[] fields = line.split(" ");
                boolean entertainment = fields[0].equals("娱乐视频") ||
                        fields[0].equals("社交社区") || fields[0].equals("游戏") ||
                        fields[0].equals("音乐音频");
                for (int i = 1; i < fields.length; i++) rules.put(fields[i], entertainment);
            }
        } catch (IOException e) {
            // A read failure keeps whatever lines were already loaded; the remaining packages fall
            // back to the system category.
            Log.w("Gate", "Could not read app categories", e);
        }
    }

    /** 分类库优先；库外按系统 category 判断是否属于娱乐。 */
    boolean contains(Context context, String packageName) {
        Boolean classified = rules.get(packageName);
        if (classified != null) return classified;
        try {
            int c = context.getPackageManager().getApplicationInfo(packageName, 0).category;
            return c == ApplicationInfo.CATEGORY_GAME ||
                    c == ApplicationInfo.CATEGORY_VIDEO ||
                    c == ApplicationInfo.CATEGORY_AUDIO ||
                    c == ApplicationInfo.CATEGORY_SOCIAL;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            // An uninstalled or inaccessible package is treated as not entertainment.
            return false;
        }
    }
}
