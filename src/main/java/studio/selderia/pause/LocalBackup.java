/*
 * Exports selected SharedPreferences stores to a versioned JSON document at a content Uri, and
 * restores such a document by merging it into the device's stores. Export copies only keys that
 * pass allowed(), tags value types with encode(), and rebuilds per-day transferred usage from live
 * history or the usageArchive store. Import first calls recover(), then reads and validates the
 * whole document through parse(). It writes the raw bytes to a journal file before merge() and
 * deletes the journal afterwards, so a restore that stops part-way is replayed by the next
 * recover(). The public entry points are synchronized on the class, so export, import and recovery
 * never overlap with each other.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalBackup {
    /**
     * Written on export and required on import, together with version 1; parse() rejects any other
     * format or version.
     */
    private static final String FORMAT = "studio.selderia.pause/backup";
    /**
     * Byte cap of 48 MiB (50,331,648 bytes), applied to the serialized export and to every stream
     * read during import or recovery.
     */
    private static final int LIMIT = 48 * 1024 * 1024;
    /**
     * Export, parse and merge all walk the stores in this order.
     */
    private static final String[] STORES = {
            "pause",
            "reasonMarkers",
            "insights",
            "transferredUsage",
            "dailyReport"
    };
    /**
     * Counter keys: a four-two-two digit day, a dot, then enter, leave or attempt, optionally
     * followed by a dot and a non-empty suffix.
     */
    private static final Pattern COUNTER = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}\\.(?:enter|leave|attempt)(?:\\..+)?");

    static synchronized void exportFile(Context context, Uri uri) throws Exception {
        JSONObject stores = new JSONObject();
        for (String name : STORES) {
            JSONObject items = new JSONObject();
            // Keys that fail allowed() are dropped here, so an exported file holds only keys that
            // parse() will accept again.
            for (Map.Entry<String, ?> item : context.getSharedPreferences(name,
                    Context.MODE_PRIVATE).getAll().entrySet()) {
                if (allowed(name, item.getKey())) {
                    // encode() keeps sets, longs and floats distinguishable from plain JSON arrays
                    // and numbers.
                    items.put(item.getKey(), encode(item.getValue()));
                }
            }
            stores.put(name, items);
        }
        // This is the object already stored under "stores", so the day rows put below replace the
        // copied rows for the same day in the output.
        JSONObject usage = stores.getJSONObject("transferredUsage");
        SharedPreferences archive = context.getSharedPreferences("usageArchive",
                Context.MODE_PRIVATE);
        // The days are every key in usageArchive, plus today and the seven days before it (i = 0
        // to 7) when DailyUsage reports access.
        Set<String> days = new HashSet<>(archive.getAll().keySet());
        boolean nativeAccess = DailyUsage.authorized(context);
        if (nativeAccess) for (int i = 0; i < 8; i++) {
            days.add(LocalDate.now().minusDays(i).toString());
        }
        HistoryArchive history = new HistoryArchive(context);
        for (String day : days) {
            // Only the digit shape is checked here; other archive keys are skipped.
            if (!day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) continue;
            LocalDate date = LocalDate.parse(day);
            List<DayHistory.Entry> current;
            // With access, live history is read, and SecurityException or
            // HistoryArchive.Unavailable falls back to the archived rows.
            if (nativeAccess) {
                try {
                    current = history.read(date);
                } catch (SecurityException | HistoryArchive.Unavailable e) {
                    current = storedRows(context, archive, date);
                }
            } else {
                current = storedRows(context, archive, date);
            }
            // Empty days are not written, so a value copied from the transferredUsage store for
            // that day stays in the output.
            if (!current.isEmpty()) {
                usage.put(day, TransferHistory.encode(current));
            }
        }
        JSONObject document = new JSONObject()
                .put("format", FORMAT)
                .put("version", 1)
                .put("stores", stores);
        byte[] data = document.toString().getBytes(StandardCharsets.UTF_8);
        // The size is checked before the Uri is opened, so an oversized backup leaves the
        // destination untouched.
        if (data.length > LIMIT) throw new IOException("备份超过可处理大小");
        // Mode "wt" truncates, so a shorter backup leaves no trailing bytes from an earlier,
        // longer file.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException("无法写入");
            output.write(data);
        }
    }

    /**
     * A missing day reads as "[]", an empty row list, which is decoded in the system time zone and
     * then passed through TransferHistory.include.
     */
    private static List<DayHistory.Entry> storedRows(Context context, SharedPreferences archive,
            LocalDate date) throws JSONException {
        String raw = archive.getString(date.toString(), "[]");
        return TransferHistory.include(context, date, HistoryArchive.decode(raw, date,
                ZoneId.systemDefault()));
    }

    static synchronized void importFile(Context context, Uri uri) throws Exception {
        // Finishes any earlier interrupted restore before this one starts, so two journals are
        // never pending at once.
        recover(context);
        byte[] data;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法读取");
            data = read(input);
        }
        // Every validation error is raised here, before the journal or any store is written.
        Map<String, Map<String, Object>> values = parse(data);
        // Keep a journal of the backup so an interrupted restore is finished by recover().
        AtomicFile journal = journal(context);
        // AtomicFile makes the bytes the journal's contents only at finishWrite; failWrite
        // discards a partial write, so recover() never sees a truncated journal.
        FileOutputStream output = journal.startWrite();
        try {
            output.write(data);
            journal.finishWrite(output);
        } catch (IOException e) {
            journal.failWrite(output);
            throw e;
        }
        // If merge throws, the journal is kept and replayed later. Set unions, counter maxima and
        // keep-existing rules make most keys come out the same when a merge is repeated.
        merge(context, values);
        journal.delete();
    }

    static synchronized void recover(Context context) throws Exception {
        AtomicFile journal = journal(context);
        // No journal means no restore is pending.
        if (!journal.getBaseFile().exists()) return;
        byte[] data;
        try (InputStream input = journal.openRead()) {
            data = read(input);
        }
        // The journal bytes go through the same parse() checks as a fresh import; if they fail,
        // the exception propagates and the journal stays.
        merge(context, parse(data));
        journal.delete();
    }

    private static AtomicFile journal(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "pending-restore.json"));
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the total would pass LIMIT, so no more than
     * LIMIT bytes are ever buffered.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > LIMIT) throw new IOException("备份过大");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static boolean allowed(String store, String key) {
        // Empty keys and keys over 1024 characters are refused in every store.
        if (key.isEmpty() || key.length() > 1024) return false;
        if ("dailyReport".equals(store)) {
            return "enabled".equals(key) || "minute".equals(key);
        }
        if ("pause".equals(store)) {
            return key.equals("targets") || key.startsWith("targetName.")
                    || key.equals("phrase") || key.equals("seconds")
                    || COUNTER.matcher(key).matches();
        }
        if ("reasonMarkers".equals(store)) {
            // One to nineteen decimal digits.
            return key.matches("[0-9]{1,19}");
        }
        if ("transferredUsage".equals(store)) {
            return key.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}");
        }
        // Reached for the insights store: only keys with one of these prefixes pass.
        return key.startsWith("o/") || key.startsWith("d/") || key.startsWith("f/")
                || key.startsWith("u/") || key.startsWith("k/")
                || key.startsWith("out/") || key.startsWith("reasons/");
    }

    /**
     * Sets become JSON arrays, and longs and floats become single-key objects holding their text,
     * so 5L is written as {"long":"5"}. Strings, integers and booleans pass through unchanged.
     */
    private static Object encode(Object value) throws JSONException {
        if (value instanceof Set) return new JSONArray((Set<?>) value);
        if (value instanceof Long) return new JSONObject().put("long", value.toString());
        if (value instanceof Float) return new JSONObject().put("float", value.toString());
        return value;
    }

    /**
     * Reverses encode(). Arrays must hold only strings and become a HashSet. Any other type is
     * rejected, including doubles, large numbers org.json parses as Long, and objects with extra
     * keys.
     */
    private static Object decode(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("long")) {
                return Long.valueOf(object.getString("long"));
            }
            if (object.length() == 1 && object.has("float")) {
                return Float.valueOf(object.getString("float"));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Set<String> values = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                if (!(array.get(i) instanceof String)) throw new JSONException("选项无效");
                values.add(array.getString(i));
            }
            return values;
        } else if (value instanceof String || value instanceof Boolean
                || value instanceof Integer) {
            return value;
        }
        throw new JSONException("数值无效");
    }

    /**
     * Produces store name to key to value for merge(). Every store except dailyReport must be
     * present, because getJSONObject throws otherwise. An absent dailyReport is left out of the
     * map.
     */
    private static Map<String, Map<String, Object>> parse(byte[] data) throws Exception {
        JSONObject document = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (!FORMAT.equals(document.getString("format"))
                || document.getInt("version") != 1) {
            throw new IOException("版本不受支持");
        }
        // LinkedHashMap keeps the STORES order.
        Map<String, Map<String, Object>> values = new LinkedHashMap<>();
        JSONObject stores = document.getJSONObject("stores");
        for (String store : STORES) {
            if (store.equals("dailyReport") && !stores.has(store)) continue;
            JSONObject items = stores.getJSONObject(store);
            Map<String, Object> entries = new HashMap<>();
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Unlike export, a single disallowed key rejects the whole backup instead of being
                // skipped.
                if (!allowed(store, key)) throw new IOException("非法条目");
                Object value = decode(items.get(key));
                if (store.equals("pause")) {
                    // In pause, targets must be a set, while seconds and counters must be
                    // non-negative Integers. Other keys (targetName.*, phrase) must be strings,
                    // and seconds must also lie in 1 to 300.
                    boolean valid = key.equals("targets") ? value instanceof Set
                            : key.equals("seconds") || COUNTER.matcher(key).matches()
                                    ? value instanceof Integer && (Integer) value >= 0
                                    : value instanceof String;
                    if (!valid || key.equals("seconds")
                            && ((Integer) value < 1 || (Integer) value > 300)) {
                        throw new IOException("选项无效");
                    }
                } else if (store.equals("dailyReport")) {
                    // enabled must be a Boolean, and minute must be an Integer from 0 to 1439,
                    // because 24 * 60 = 1440 is excluded.
                    boolean valid = key.equals("enabled")
                            ? value instanceof Boolean
                            : value instanceof Integer && (Integer) value >= 0
                                    && (Integer) value < 24 * 60;
                    if (!valid) throw new IOException("报告设置无效");
                } else if (store.equals("insights")) {
                    // out/ values must be RETURNED or HELD. reasons/ values must be sets. Other keys must
                    // parse as events.
                    boolean valid = key.startsWith("reasons/") ? value instanceof Set
                            : key.startsWith("out/")
                                    ? value instanceof Integer
                                            && ((Integer) value == Insights.RETURNED
                                                    || (Integer) value == Insights.HELD)
                                    : validEvent(value);
                    if (!valid) throw new IOException("复盘记录无效");
                } else {
                    if (store.equals("reasonMarkers")) {
                        if (!(value instanceof String)) throw new IOException("记录无效");
                    } else if (store.equals("transferredUsage")) {
                        // The raw row array must have as many elements as HistoryArchive.decode
                        // returns, so any row that decode drops makes the backup invalid.
                        String rows = (String) value;
                        if (new JSONArray(rows).length()
                                != HistoryArchive.decode(rows, LocalDate.parse(key),
                                        ZoneId.systemDefault()).size()) {
                            throw new IOException("时长记录无效");
                        }
                    }
                }
                entries.put(key, value);
            }
            // Only enabled and minute pass allowed() here, so a size of 1 means one of them is
            // missing. A size of 0 is accepted, and merge() then skips it.
            if (store.equals("dailyReport") && entries.size() == 1) {
                throw new IOException("报告设置不完整");
            }
            values.put(store, entries);
        }
        return values;
    }

    /**
     * Accepts a value only if Insights.Event.parse returns an event whose day is within
     * LocalDate's range; ofEpochDay throws DateTimeException otherwise.
     */
    private static boolean validEvent(Object value) {
        Insights.Event event = Insights.Event.parse(value);
        if (event == null) return false;
        try {
            LocalDate.ofEpochDay(event.day);
            return true;
        } catch (DateTimeException ignored) {
            return false;
        }
    }

    private static void merge(Context context, Map<String, Map<String, Object>> backups) throws Exception {
        // Insights from the backup are overlaid with the device's current insights, the device
        // winning on equal keys, before counts are derived.
        Map<String, Object> current = new HashMap<>(backups.get("insights"));
        current.putAll(context.getSharedPreferences("insights", Context.MODE_PRIVATE).getAll());
        // counters is the same map that backups holds for pause, so raising it here changes what
        // the pause merge below writes.
        Map<String, Object> counters = backups.get("pause");
        // Each counter is raised to at least the number of matching events. A backup value of 2
        // with 3 matching events becomes 3.
        knownCounts(current).forEach((key, value) -> counters.merge(key, value,
                (left, right) -> Math.max((Integer) left, (Integer) right)));
        for (String name : STORES) {
            SharedPreferences store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (name.equals("dailyReport")) {
                Map<String, Object> values = backups.get(name);
                if (values == null || values.isEmpty()) continue;
                // The check and configure happen under the DailyReportAlarm class lock. The
                // backup's report settings apply only when the device has neither key.
                synchronized (DailyReportAlarm.class) {
                    if (!store.contains("enabled") && !store.contains("minute")) {
                        DailyReportAlarm.configure(context,
                                (Boolean) values.get("enabled"),
                                (Integer) values.get("minute"));
                    }
                }
                // commit is synchronous, and a false result aborts the merge with the journal
                // kept.
                if (!store.edit().commit()) throw new IOException("恢复写入失败");
                continue;
            }
            if (name.equals("pause")) {
                // The pause store is merged on the main looper: run inline when already there,
                // otherwise posted. task.get() blocks until it finishes and rethrows its failure.
                FutureTask<Void> task = new FutureTask<>(() -> {
                    mergeStore(store, name, backups.get(name)).apply();
                    return null;
                });
                if (Looper.myLooper() == Looper.getMainLooper()) task.run();
                else new Handler(Looper.getMainLooper()).post(task);
                task.get();
                // The change was saved with apply; this synchronous commit follows before the next
                // store is handled.
                if (!store.edit().commit()) throw new IOException("恢复写入失败");
                continue;
            }
            SharedPreferences.Editor editor;
            if (name.equals("insights")) {
                // Done under the Insights class lock, so the read in mergeStore and the commit
                // form one step against other code holding that lock.
                synchronized (Insights.class) {
                    editor = mergeStore(store, name, backups.get(name));
                    if (!editor.commit()) throw new IOException("恢复写入失败");
                }
            } else if (!mergeStore(store, name, backups.get(name)).commit()) {
                throw new IOException("恢复写入失败");
            }
        }
    }

    /**
     * Counts events per day and type from o/, d/ and f/ keys shaped prefix/middle/target. o/
     * events with zero minutes count as attempts, and d/ renew or grant as enter. d/ source or
     * home, and f/ finished, count as leave; everything else is skipped.
     */
    static Map<String, Integer> knownCounts(Map<String, ?> entries) {
        Map<String, Integer> values = new HashMap<>();
        for (Map.Entry<String, ?> item : entries.entrySet()) {
            String key = item.getKey();
            if (!key.startsWith("o/") && !key.startsWith("d/") && !key.startsWith("f/")) {
                continue;
            }
            // The second slash is searched from index 2. It must leave a non-empty middle
            // (separator at least 3) and a non-empty target after it.
            int separator = key.indexOf('/', 2);
            if (separator < 3 || separator == key.length() - 1) continue;
            Insights.Event event = Insights.Event.parse(item.getValue());
            if (event == null) continue;
            final String type;
            if (key.startsWith("o/") && event.minutes == 0) {
                type = "attempt";
            } else if (key.startsWith("d/")
                    && ("renew".equals(event.kind) || "grant".equals(event.kind))) {
                type = "enter";
            } else if (key.startsWith("d/")
                    && ("source".equals(event.kind) || "home".equals(event.kind))
                    || key.startsWith("f/") && "finished".equals(event.kind)) {
                type = "leave";
            } else {
                continue;
            }
            String base = LocalDate.ofEpochDay(event.day) + "." + type;
            String target = key.substring(separator + 1);
            // A d/a/pkg grant event adds 1 to "<day>.enter.pkg" and 1 to "<day>.enter". Attempts
            // add only to the per-target key.
            values.merge(base + "." + target, 1, Integer::sum);
            if (!"attempt".equals(type)) values.merge(base, 1, Integer::sum);
        }
        return values;
    }

    /**
     * Returns an uncommitted editor, and the caller commits or applies it. Keys absent on the
     * device are added. For existing keys, sets are unioned, pause counters take the maximum and
     * usage rows are combined by TransferHistory.merge; any other existing value is kept.
     */
    private static SharedPreferences.Editor mergeStore(SharedPreferences store, String name,
            Map<String, Object> incoming) throws Exception {
        SharedPreferences.Editor editor = store.edit();
        Map<String, ?> existingData = store.getAll();
        for (Map.Entry<String, Object> entry : incoming.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object existing = existingData.get(key);
            // value is never null, because decode() never returns null.
            if (value.equals(existing)) continue;
            if (existing != null && value instanceof Set && existing instanceof Set) {
                Set<String> union = new HashSet<>((Set<String>) existing);
                union.addAll((Set<String>) value);
                if (key.startsWith("reasons/")) {
                    Set<String> summary = new HashSet<>();
                    Set<String> texts = new HashSet<>();
                    for (Insights.Reason reason : Insights.reasons(union)) {
                        // texts.add is false for a repeated text, so only the first reason per
                        // text that Insights.reasons yields is kept, stored as count, last and
                        // text joined by tabs.
                        if (texts.add(reason.text)) {
                            summary.add(reason.count + "\t" + reason.last + "\t" + reason.text);
                        }
                    }
                    value = summary;
                } else value = union;
            } else if (existing != null && name.equals("pause")
                    && COUNTER.matcher(key).matches() && existing instanceof Integer) {
                value = Math.max((Integer) value, (Integer) existing);
            } else if (existing != null && name.equals("transferredUsage")) {
                LocalDate day = LocalDate.parse(key);
                List<DayHistory.Entry> left = HistoryArchive.decode((String) existing, day,
                        ZoneId.systemDefault());
                List<DayHistory.Entry> right = HistoryArchive.decode((String) value, day,
                        ZoneId.systemDefault());
                value = TransferHistory.encode(TransferHistory.merge(left, right));
            } else if (existing != null) continue;
            // decode() produces only these six types, so whatever reaches the last branch is a
            // String set.
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else editor.putStringSet(key, (Set<String>) value);
        }
        return editor;
    }
}
