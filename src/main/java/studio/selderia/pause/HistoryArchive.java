/*
 * Keeps per-day usage entry lists as JSON in private preferences keyed by ISO date, caching only
 * days before today and always recomputing today. read adds TransferHistory entries to readLocal,
 * which decodes the cached JSON, repairs legacy-split rows through recoverLegacy and splits rows
 * at focus corrections through display. When nothing usable is cached, it computes the day from
 * DayHistory and stores it through write, which only replaces a value that has not changed since
 * it was read. catchUp schedules at most one background pass per calendar day that reads the
 * previous seven days so they get cached.
 */
package studio.selderia.pause;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/** Caches past UsageStats days in preferences and repairs legacy-split entries when read back. */
final class HistoryArchive {
    /**
     * Keys with RAW_PREFIX flag days stored from freshly computed data, which recoverLegacy then
     * leaves alone.
     */
    private static final String ARCHIVE="usageArchive",RAW_PREFIX="raw.";
    private static final long BACKFILL_START_DELAY_MS=1_500L;
    static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * A single background-priority thread, so backfill passes run one at a time.
     */
    private static final ScheduledExecutorService backfill=Executors.newSingleThreadScheduledExecutor(task->
            new Thread(()->{Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);task.run();},"usage-archive"));
    /**
     * The day a backfill was last scheduled for; read and written only under the class lock.
     */
    private static LocalDate scheduledDay;
    private final Context context;
    private final SharedPreferences archive;
    /**
     * Loaded lazily once per instance and reused for every computed day.
     */
    private Set<String>visible;

    HistoryArchive(Context context){this.context=context;archive=context.getSharedPreferences(ARCHIVE,Context.MODE_PRIVATE);}

    /**
     * The application context is captured so the delayed task does not hold the caller. Days are
     * read oldest first, from 7 back to 1; on revoked access or Unavailable, scheduledDay is
     * cleared only if it still names this day, so a later call can retry.
     */
    static synchronized void catchUp(Context context){
        var today=LocalDate.now();
        if(today.equals(scheduledDay)||!DailyUsage.authorized(context))return;
        scheduledDay=today;var app=context.getApplicationContext();
        backfill.schedule(()->{
            try{var history=new HistoryArchive(app);for(int i=7;i>=1;i--)history.read(today.minusDays(i));
            }catch(SecurityException|Unavailable failure){
                synchronized(HistoryArchive.class){if(today.equals(scheduledDay))scheduledDay=null;}
            }
        },BACKFILL_START_DELAY_MS,TimeUnit.MILLISECONDS);
    }

    // Streams the stored rows; anything that isn't one clean array falls back to org.json.
    static List<DayHistory.Entry>decode(String raw,LocalDate day,ZoneId localZone)throws JSONException{
        DayDecoder decoder=new DayDecoder(day,localZone);
        try(var reader=new JsonReader(new StringReader(raw))){
            var entries=new ArrayList<DayHistory.Entry>();
            reader.beginArray();
            while(reader.hasNext()){
                // Rows that are not arrays are skipped rather than failing the whole day.
                if(reader.peek()!=JsonToken.BEGIN_ARRAY){reader.skipValue();continue;}
                // At most six fields are kept per row; any extra fields are consumed and dropped.
                reader.beginArray();var items=new Object[6];int count=0;
                while(reader.hasNext())if(count<items.length)items[count++]=readField(reader);else reader.skipValue();
                reader.endArray();
                // Short rows are trimmed so the decoder sees their real length, which it checks
                // for the optional sixth field.
                var entry=decoder.decode(count<items.length?Arrays.copyOf(items,count):items);
                if(entry!=null)entries.add(entry);
            }
            reader.endArray();
            // Trailing content after the array, or a mismatched structure that throws, sends the
            // text to the org.json path, which may throw JSONException.
            if(reader.peek()==JsonToken.END_DOCUMENT)return entries;
        }catch(IOException|IllegalStateException ignored){}
        return decodeLegacy(raw,day,localZone);
    }
    /**
     * Numbers are read as text and parsed as long, so a value such as "1.5" or one beyond long
     * range becomes null and the decoder rejects that row.
     */
    private static Object readField(JsonReader reader)throws IOException{
        return switch(reader.peek()){
            case STRING->reader.nextString();
            case BOOLEAN->reader.nextBoolean();
            case NUMBER->{var text=reader.nextString();try{yield Long.parseLong(text);}catch(NumberFormatException invalid){yield null;}}
            default->{reader.skipValue();yield null;}
        };
    }
    /**
     * Same row rules as the streaming path; only array rows are considered and only their first
     * six values.
     */
    private static List<DayHistory.Entry>decodeLegacy(String raw,LocalDate day,ZoneId localZone)throws JSONException{
        JSONArray rows=new JSONArray(raw);var entries=new ArrayList<DayHistory.Entry>(rows.length());
        var decoder=new DayDecoder(day,localZone);
        for(int i=0;i<rows.length();i++){
            var row=rows.optJSONArray(i);if(row==null)continue;
            var items=new Object[Math.min(row.length(),6)];
            for(int j=0;j<items.length;j++)items[j]=row.opt(j);
            var entry=decoder.decode(items);
            if(entry!=null)entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns null for a missing key or a non-string value, such as the boolean markers that share
     * this file.
     */
    private String saved(String key){try{return archive.getString(key,null);}catch(ClassCastException invalid){return null;}}

    /**
     * Splitting applies only where SplitFocus is supported and returns entries unchanged when no
     * corrections fall within the span from the earliest start to the latest end.
     */
    private List<DayHistory.Entry>display(List<DayHistory.Entry>entries){
        if(entries.isEmpty()||!SplitFocus.supported(Build.VERSION.SDK_INT))return entries;
        long from=Long.MAX_VALUE,until=0;
        for(var entry:entries){from=Math.min(from,entry.start);until=Math.max(until,entry.end);}
        var extracted=SplitFocus.read(context,from,until);
        if(extracted.isEmpty())return entries;var display=withLateFocus(entries,extracted);
        DayHistory.addReasons(context,display,from,until);return display;
    }

    /** Splits full-duration entries at the focus corrections and joins neighbours that become contiguous. */
    static List<DayHistory.Entry>withLateFocus(List<DayHistory.Entry>entries,List<SplitFocus.Interval>extracted){
        var result=new ArrayList<DayHistory.Entry>();boolean previousRepaired=false;
        for(var entry:entries){
            // Entries shorter than their span are kept as they are and end any joining run.
            if(entry.duration!=entry.end-entry.start){result.add(entry);previousRepaired=false;continue;}
            var parts=new ArrayList<DayHistory.Entry>();
            // A piece identical to the whole entry reuses the original object, keeping its
            // duration and reason; other pieces are new entries with full duration.
            SplitFocus.parts(entry.pkg,entry.start,entry.end,extracted,0,(pkg,start,end)->{
                if(start==entry.start&&end==entry.end&&pkg.equals(entry.pkg))parts.add(entry);
                else parts.add(new DayHistory.Entry(pkg,start,end,start,entry.day,entry.zone));
            });
            boolean matchedReason=entry.reason;
            for(var part:parts){
                boolean repaired=!part.pkg.equals(entry.pkg);
                // The first part that keeps the original package inherits its reason.
                if(matchedReason&&!repaired){part.reason=true;matchedReason=false;}
                var last=result.isEmpty()?null:result.get(result.size()-1);
                // Join around a moved part only when package, day and zone line up
                // and the previous entry spans its full duration.
                if((repaired||previousRepaired)&&last!=null&&last.pkg.equals(part.pkg)&&last.end==part.start
                        &&last.duration==last.end-last.start&&last.day.equals(part.day)
                        &&last.zone.equals(part.zone)){
                    // For example, a full B row 0–40 followed by a moved B part 40–60 becomes one
                    // B row 0–60 keeping the earlier sessionStart.
                    var joined=new DayHistory.Entry(part.pkg,last.start,part.end,last.sessionStart,part.day,part.zone);
                    joined.reason=last.reason||part.reason;
                    result.set(result.size()-1,joined);
                }
                else result.add(part);previousRepaired=repaired;
            }
        }
        return result;
    }

    /** Re-reads native history for rows matching legacy hints and stores the confirmed restoration. */
    private List<DayHistory.Entry>recoverLegacy(String key,String source,LocalDate day,List<DayHistory.Entry>saved){
        // Days stored from computed data are skipped.
        if(archive.contains(RAW_PREFIX+key))return saved;
        long from=Long.MAX_VALUE,until=0;
        for(var entry:saved){from=Math.min(from,entry.start);until=Math.max(until,entry.end);}
        var extracted=SplitFocus.legacy(context,from,until);
        if(extracted.isEmpty())return saved;
        // Candidates are the original packages of legacy hints that cover some saved row of their
        // focused package.
        var candidates=new HashSet<String>();
        for(var entry:saved)for(var interval:extracted)
            if(hintMatches(interval,entry))candidates.add(interval.original);
        if(candidates.isEmpty())return saved;
        List<DayHistory.Entry>nativeEntries;
        // The caller passes only a non-empty list, so the first row's zone is available; native
        // data is re-read only for candidate packages over the saved span.
        try{nativeEntries=new DayHistory(from,until,candidates,day,saved.get(0).zone).read(context);}
        catch(Unavailable ignored){return saved;}
        var restored=restoreConfirmed(saved,nativeEntries,extracted);
        // A write happens only when restoreConfirmed returned a new list and access is still
        // granted; passing source as the expected value keeps a newer stored value, and no raw
        // marker is set.
        if(restored!=saved&&DailyUsage.authorized(context))write(key,source,restored,false);
        return restored;
    }
    private static boolean hintMatches(SplitFocus.Interval interval,DayHistory.Entry entry){
        return interval.focused.equals(entry.pkg)&&interval.start<=entry.start&&interval.end>=entry.end;
    }

    static List<DayHistory.Entry>restoreConfirmed(List<DayHistory.Entry>saved,List<DayHistory.Entry>nativeEntries,
                                                          List<SplitFocus.Interval>extracted){
        var nativeByStart=new HashMap<Long,DayHistory.Entry>();
        // Native rows are indexed by start, using only rows whose duration fills their span.
        for(var entry:nativeEntries)if(entry.duration==entry.end-entry.start)nativeByStart.put(entry.start,entry);
        var restored=new ArrayList<DayHistory.Entry>();boolean changed=false;
        for(int i=0;i<saved.size();i++){
            var original=saved.get(i);var nativeEntry=nativeByStart.get(original.start);
            if(nativeEntry==null){restored.add(original);continue;}
            long expected=nativeEntry.start;int end=i;boolean differs=false,matchedReason=nativeEntry.reason;
            // The run must be contiguous, full-duration, in the same zone and must not pass the
            // native row's end.
            while(end<saved.size()&&expected<nativeEntry.end){
                var current=saved.get(end);if(current.start!=expected||current.end>nativeEntry.end||current.duration!=current.end-current.start||
                        !current.zone.equals(original.zone))break;
                if(nativeEntry.pkg.equals(current.pkg)){
                    matchedReason|=current.reason;expected=current.end;end++;continue;
                }
                // A foreign row counts only when a legacy hint names the native package as its original.
                if(current.reason||extracted.stream().noneMatch(hint->nativeEntry.pkg.equals(hint.original)
                        &&hintMatches(hint,current)))break;
                differs=true;expected=current.end;end++;
            }
            // A merge needs at least one foreign row and a run ending exactly at the native end.
            // For example, native X 0–100 over saved X 0–30, Y 30–70 with a Y hint naming X, and X
            // 70–100 becomes one X row 0–100, and i skips past all three.
            if(differs&&expected==nativeEntry.end){
                var merged=new DayHistory.Entry(nativeEntry.pkg,nativeEntry.start,nativeEntry.end,
                        nativeEntry.sessionStart,original.day,original.zone);
                merged.reason=matchedReason;restored.add(merged);changed=true;i=end-1;
            }
            else restored.add(original);
        }
        // The input list itself is returned when nothing merged, which recoverLegacy relies on to
        // skip writing.
        return changed?restored:saved;
    }

    List<DayHistory.Entry>read(LocalDate day){return TransferHistory.include(context,day,readLocal(day));}
    private List<DayHistory.Entry>readLocal(LocalDate day){
        // Only days before today are frozen and so read from or written to the cache.
        String key=day.toString();boolean frozen=day.isBefore(LocalDate.now());
        if(!DailyUsage.authorized(context))throw new SecurityException("Usage access revoked");
        String saved=frozen?saved(key):null;
        if(saved!=null)try{
            var entries=decode(saved,day,ZoneId.systemDefault());
            // A cached empty list falls through to recomputation.
            if(!entries.isEmpty())return display(recoverLegacy(key,saved,day,entries));
        }catch(JSONException corrupt){/* Rebuild this frozen day from UsageStats. */}
        if(visible==null)visible=DayHistory.visiblePackages(context);
        var computed=new DayHistory(day,visible).read(context);
        // Access is checked again after computing so a day read while access was being revoked is
        // not stored.
        if(!DailyUsage.authorized(context))throw new SecurityException("Usage access revoked");
        // The previously read string, even a corrupt one, is passed as expected so it can be
        // overwritten; empty results are never stored.
        if(frozen&&!computed.isEmpty())write(key,saved,computed,true);
        return display(computed);
    }
    /**
     * Encoding happens outside the lock; inside it the write is skipped if the stored value no
     * longer equals expected, and apply saves asynchronously.
     */
    private void write(String key,String expected,List<DayHistory.Entry>entries,boolean markRaw){
        String json=TransferHistory.encode(entries);
        synchronized(HistoryArchive.class){
            if(!Objects.equals(expected,saved(key)))return;
            var editor=archive.edit().putString(key,json);
            if(markRaw)editor.putBoolean(RAW_PREFIX+key,true);
            editor.apply();
        }
    }

    /**
     * Keeps the zone and day bounds between rows and recomputes them only when a row's zone string
     * differs from the previous one.
     */
    static final class DayDecoder{
        private final LocalDate day;private final ZoneId localZone;
        private String zoneId;private ZoneId zone;private long from,until;
        DayDecoder(LocalDate day,ZoneId localZone){this.day=day;this.localZone=localZone;}
        DayHistory.Entry decode(Object[] row){
            // A row needs a non-blank package, start, end and duration as whole numbers, a boolean
            // reason and optionally a zone string at index 5.
            if(row.length<5||!(row[0] instanceof String pkg)||pkg.trim().isEmpty()||!(row[4] instanceof Boolean reason))return null;
            for(int i=1;i<=3;i++)if(!(row[i] instanceof Long)&&!(row[i] instanceof Integer))return null;
            long start=((Number)row[1]).longValue(),end=((Number)row[2]).longValue(),duration=((Number)row[3]).longValue();
            // Duration must be positive and no longer than the span, and start must be
            // non-negative and before end.
            if(start<0||end<=start||duration<=0||duration>end-start||row.length==6&&!(row[5] instanceof String))return null;
            String nextZone=row.length==6?(String)row[5]:null;
            if(zone==null||!Objects.equals(nextZone,zoneId)){
                try{zone=nextZone==null?localZone:ZoneId.of(nextZone);}
                catch(DateTimeException invalid){return null;}
                // Without a recorded zone, accept any instant that falls on this
                // day under some offset.
                from=day.atStartOfDay(nextZone==null?ZoneOffset.MAX:zone).toInstant().toEpochMilli();
                until=day.plusDays(1).atStartOfDay(nextZone==null?ZoneOffset.MIN:zone).toInstant().toEpochMilli();
                zoneId=nextZone;
            }
            if(start<from||end>until)return null;
            var entry=new DayHistory.Entry(pkg,start,end,start,day,zone);
            // sessionStart is set to start because the stored row carries no separate session
            // start.
            entry.duration=duration;entry.reason=reason;return entry;
        }
    }

    /**
     * Thrown when history cannot be read; catchUp and recoverLegacy catch it.
     */
    static final class Unavailable extends RuntimeException{}
}
