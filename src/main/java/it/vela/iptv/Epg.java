/*
 * Keeps an in-memory TV guide for each playlist source. load downloads XMLTV feeds (the source's
 * own guide first, then the built-in ones), keeps programmes near the current time and builds
 * alias tables from channel names, then writes a binary cache that restore can read back later.
 * Lookups match a channel to guide programmes by exact id, then by normalized and simplified id or
 * name. The shared maps are guarded by the object lock: load and restore do their I/O outside it
 * and swap the new data in under it. A per-source state string drives the hint text.
 */
package it.vela.iptv;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public final class Epg {
    private final Context context;
    /**
     * Maps "sourceId:channelId" to that channel's programmes, sorted by start time so that summary
     * can stop at the first future entry.
     */
    private final Map<String, List<Programme>> schedule = new HashMap<>();
    /**
     * Maps "sourceId:normalized or simplified name" to a "sourceId:channelId" key of schedule.
     */
    private final Map<String, String> aliases = new HashMap<>();
    /**
     * Per-source state: one of "loading", "ready", "empty" or "error".
     */
    private final Map<String, String> states = new HashMap<>();
    /**
     * Per-source time in epoch milliseconds of the last load or of the restored cache; a missing
     * entry counts as 0, so needsRefresh is true.
     */
    private final Map<String, Long> cacheTimes = new HashMap<>();
    /**
     * Six hours, used both as the refresh age and as how far back ended programmes are kept.
     */
    private static final long FRESH_FOR = 6L * 60 * 60 * 1000;
    /**
     * Header value checked by restore so that files not written by save are rejected.
     */
    private static final int CACHE_MAGIC = 0x56455033;
    public static final String[] BUILT_IN_GUIDES = {
            "https://iptv-epg.org/files/epg-it.xml.gz",
            "https://epgshare01.online/epgshare01/epg_ripper_IT1.xml.gz"
    };

    public static final class Programme {
        /**
         * start and end are epoch milliseconds.
         */
        public long start, end; public String title, description;
    }

    /**
     * The application context is used only to find the files directory for the cache.
     */
    public Epg(Context context) { this.context = context.getApplicationContext(); }

    public synchronized List<Programme> programmes(Channel channel) {
        // Returns a copy so that callers cannot change the list held in schedule.
        return new ArrayList<>(lookup(channel));
    }

    public synchronized String now(Channel channel) {
        long now = System.currentTimeMillis();
        for (Programme p : lookup(channel)) if (p.start <= now && p.end > now) return p.title;
        return "";
    }

    public synchronized boolean needsRefresh(String sourceId) {
        return System.currentTimeMillis() - cacheTimes.getOrDefault(sourceId, 0L) > FRESH_FOR;
    }

    public synchronized boolean isLoading(String sourceId) {
        return states.getOrDefault(sourceId, "").equals("loading");
    }

    public synchronized void begin(String sourceId) {
        states.put(sourceId, "loading");
    }

    public synchronized String hint(Channel channel) {
        // A source with no state yet is reported as loading.
        String state = states.getOrDefault(channel.playlist, "loading");
        if (state.equals("loading")) return "Guida TV automatica in aggiornamento…";
        if (state.equals("error")) return "Guida TV automatica non raggiungibile · Tieni premuto per riprovare";
        if (state.equals("empty")) return "Nessun programma attuale nelle guide integrate";
        return "Programmazione non trovata per questo canale";
    }

    public synchronized String summary(Channel channel) {
        long now = System.currentTimeMillis();
        Programme previous = null, current = null, next = null;
        for (Programme p : lookup(channel)) {
            // Ended programmes keep overwriting previous, so the last one before now wins; the
            // loop breaks at the first programme that starts after now.
            if (p.end <= now) previous = p;
            else if (p.start <= now && p.end > now) current = p;
            else if (p.start > now) { next = p; break; }
        }
        SimpleDateFormat time=new SimpleDateFormat("HH:mm", Locale.ITALIAN);
        StringBuilder out=new StringBuilder();
        if (previous!=null) out.append("Prima ").append(time.format(new Date(previous.start))).append(" · ").append(previous.title);
        if (current!=null){ if(out.length()>0)out.append("\n"); out.append("Ora ").append(time.format(new Date(current.start))).append(" · ").append(current.title); }
        if (next!=null){ if(out.length()>0)out.append("\n"); out.append("Dopo ").append(time.format(new Date(next.start))).append(" · ").append(next.title); }
        return out.toString();
    }

    private List<Programme> lookup(Channel channel) {
        // Keys are built from channel.playlist, while stored keys use source.id, so these must
        // hold the same value to match.
        String key = channel.playlist + ":" + channel.tvgId;
        List<Programme> exact = schedule.get(key);
        if (exact != null && !exact.isEmpty()) return exact;
        String mapped = aliases.get(channel.playlist + ":" + normalize(channel.tvgId));
        // The tries run from most to least specific: tvgId, simplified tvgId, name, simplified
        // name; the first alias found is used.
        if (mapped == null) mapped = aliases.get(channel.playlist + ":" + simplify(normalize(channel.tvgId)));
        if (mapped == null) mapped = aliases.get(channel.playlist + ":" + normalize(channel.name));
        if (mapped == null) mapped = aliases.get(channel.playlist + ":" + simplify(normalize(channel.name)));
        return mapped == null ? Collections.emptyList() : schedule.getOrDefault(mapped, Collections.emptyList());
    }

    /**
     * Returns true only when the cache exists, matches this source's guide URLs, is at most three
     * days old and still holds programmes in the time window.
     */
    public boolean restore(Library.Source source) {
        File file=cache(source); if(!file.exists())return false;
        Map<String,List<Programme>>fresh=new HashMap<>(); Map<String,String>freshAliases=new HashMap<>();
        long saved, now = System.currentTimeMillis();
        try (DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The signature changes whenever source.epg or the built-in list changes, which
            // invalidates older caches.
            if(in.readInt()!=CACHE_MAGIC||in.readInt()!=signature(source))return false;
            // Caches older than three days are discarded.
            saved=in.readLong(); if(saved<now-3L*24*60*60*1000)return false;
            // Counts outside these limits throw, and the catch turns that into a false return with
            // no state changed.
            int count=checked(in.readInt(),200000); for(int i=0;i<count;i++){
                String tvg=read(in); int items=checked(in.readInt(),1000); List<Programme>list=new ArrayList<>(Math.min(items,100));
                // Keeps only programmes ending after six hours ago and starting before 48 hours
                // from now; channels left empty are dropped.
                for(int j=0;j<items;j++){Programme p=new Programme();p.start=in.readLong();p.end=in.readLong();p.title=read(in);p.description=read(in);if(p.end>now-FRESH_FOR&&p.start<now+48*60*60*1000)list.add(p);} if(!list.isEmpty())fresh.put(source.id+":"+tvg,list);}
            // Java evaluates arguments left to right, so the first read is the alias key and the
            // second is its target channel id.
            int aliasCount=checked(in.readInt(),400000); for(int i=0;i<aliasCount;i++) freshAliases.put(source.id+":"+read(in),source.id+":"+read(in));
        } catch(Exception e){return false;}
        // Replaces this source's entries in one locked step, so readers see either the old data or
        // the new data.
        synchronized(this){clearSource(source.id); schedule.putAll(fresh); aliases.putAll(freshAliases); cacheTimes.put(source.id,saved); states.put(source.id,fresh.isEmpty()?"empty":"ready");}
        return !fresh.isEmpty();
    }

    /**
     * Does network I/O on the calling thread and throws only when every guide URL fails.
     */
    public void load(Library.Source source) throws Exception {
        synchronized(this){states.put(source.id,"loading");}
        // The LinkedHashSet keeps the source's own guide first and drops a built-in URL equal to
        // it.
        LinkedHashSet<String> urls=new LinkedHashSet<>(); if(!source.epg.isEmpty())urls.add(source.epg); Collections.addAll(urls,BUILT_IN_GUIDES);
        Map<String,List<Programme>> fresh=new HashMap<>(); Map<String,String> freshAliases=new HashMap<>(); int loaded=0; Exception lastError=null; int index=0;
        // Every feed after the first runs with keepExisting, and so does the first feed when the
        // source has no guide of its own. One failing URL does not stop the others.
        for(String url:urls){boolean fallback=index++>0 || source.epg.isEmpty(); try{readFeed(source,url,fresh,freshAliases,fallback);loaded++;}catch(Exception e){lastError=e;}}
        // When all feeds fail, data kept from an earlier load leaves the state "ready"; otherwise
        // it becomes "error" and the last error is rethrown.
        if(loaded==0){synchronized(this){states.put(source.id,hasSource(source.id)?"ready":"error");}throw lastError==null?new IOException("Guide TV non disponibili"):lastError;}
        // Several feeds can add to one channel, so sorting is needed after all of them are read.
        for(List<Programme> list:fresh.values()) list.sort(Comparator.comparingLong(p->p.start));
        long updated=System.currentTimeMillis(); synchronized(this){clearSource(source.id); schedule.putAll(fresh); aliases.putAll(freshAliases); cacheTimes.put(source.id,updated); states.put(source.id,fresh.isEmpty()?"empty":"ready");}
        save(source,fresh,freshAliases,updated);
    }

    // With keepExisting, channels already filled by an earlier guide are not extended by this one.
    private void readFeed(Library.Source source, String url, Map<String,List<Programme>> fresh, Map<String,String> freshAliases, boolean keepExisting) throws Exception {
        String currentChannel="", currentProgram="", currentTitle="", currentDesc=""; long currentStart=0, currentEnd=0; boolean inProgram=false;
        // The snapshot is taken before parsing, so within this feed a channel still collects all
        // its programmes.
        Set<String> existing = keepExisting ? new HashSet<>(fresh.keySet()) : Collections.emptySet();
        long now = System.currentTimeMillis();
        try (InputStream input = Provider.open(url)) {
            XmlPullParser parser = Xml.newPullParser(); parser.setInput(input, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // XML with a DOCTYPE declaration is refused outright.
                if(event==XmlPullParser.DOCDECL)throw new IOException("DTD non consentito nella guida TV.");
                if (event == XmlPullParser.START_TAG) {
                    String name=parser.getName();
                    // Display names inside a channel element become aliases of that channel's id.
                    // Each programme's channel id is also added as an alias of itself, and its
                    // title defaults to "Programma" when there is no title element.
                    if(name.equals("channel")&&!inProgram)currentChannel=value(parser.getAttributeValue(null,"id"));
                    else if(name.equals("display-name")&&!inProgram&&!currentChannel.isEmpty())addAlias(freshAliases,source.id,value(parser.nextText()),currentChannel);
                    else if(name.equals("programme")){currentProgram=value(parser.getAttributeValue(null,"channel"));currentStart=time(parser.getAttributeValue(null,"start"));currentEnd=time(parser.getAttributeValue(null,"stop"));currentTitle="Programma";currentDesc="";inProgram=true;addAlias(freshAliases,source.id,currentProgram,currentProgram);}
                    else if(inProgram&&name.equals("title"))currentTitle=value(parser.nextText());
                    else if(inProgram&&name.equals("desc"))currentDesc=value(parser.nextText());
                } else if(event==XmlPullParser.END_TAG){String name=parser.getName();if(name.equals("channel"))currentChannel="";else if(name.equals("programme")&&inProgram){String id=source.id+":"+currentProgram;if(!existing.contains(id)&&currentEnd>now-FRESH_FOR&&currentStart<now+48*60*60*1000&&currentEnd>currentStart){Programme p=new Programme();p.start=currentStart;p.end=currentEnd;p.title=currentTitle;p.description=currentDesc;fresh.computeIfAbsent(id,k->new ArrayList<>()).add(p);}inProgram=false;}}
            }
        }
    }

    /**
     * Any schedule key with this source's prefix counts as data.
     */
    private synchronized boolean hasSource(String sourceId){for(String key:schedule.keySet())if(key.startsWith(sourceId+":"))return true;return false;}
    /**
     * Called only from inside synchronized blocks, which this method relies on for the lock.
     */
    private void clearSource(String sourceId){schedule.keySet().removeIf(k->k.startsWith(sourceId+":"));aliases.keySet().removeIf(k->k.startsWith(sourceId+":"));}
    /**
     * putIfAbsent makes the first mapping win, so earlier feeds and earlier display names take
     * priority; both the normalized and the simplified form are stored.
     */
    private static void addAlias(Map<String,String>target,String sourceId,String raw,String id){String key=normalize(raw);if(!key.isEmpty())target.putIfAbsent(sourceId+":"+key,sourceId+":"+id);String reduced=simplify(key);if(!reduced.isEmpty())target.putIfAbsent(sourceId+":"+reduced,sourceId+":"+id);}    

    static String normalize(String raw) {
        // Removes accents, lowercases, splits letters from digits and reduces the rest to single
        // spaces; for example "Canale5 HD" becomes "canale 5 hd".
        if(raw==null)return ""; return Normalizer.normalize(raw,Normalizer.Form.NFD).replaceAll("\\p{M}+","").toLowerCase(Locale.ROOT)
                .replaceAll("(?<=[a-z])(?=[0-9])|(?<=[0-9])(?=[a-z])"," ").replaceAll("[^a-z0-9]+"," ").trim().replaceAll("\\s+"," ");
    }
    static String simplify(String normalized){
        // Removes quality tags, resolution such as "1080 p", and a leading or trailing country
        // word; for example "it rai 1 1080 p" becomes "rai 1".
        return normalized.replaceAll("\\b(uhd|fhd|hd|sd|4k|hevc|h265|h264|vip|backup|raw)\\b","").replaceAll("\\b\\d{3,4}\\s*p\\b","").replaceAll("^(it|ita|italy|italia)\\s+","").replaceAll("\\s+(it|ita|italy|italia)$","").trim().replaceAll("\\s+"," ");
    }
    private static String value(String raw){ return raw == null ? "" : raw.trim(); }
    // Parses XMLTV times (yyyyMMddHHmm[ss] with an optional +hhmm offset); 0 when unreadable.
    static long time(String raw){
        // Twelve digits get "00" seconds added. An offset "+0130" gives 90 minutes, so 5400
        // seconds. With no offset the system zone is used. An unreadable time gives 0, which makes
        // the programme fall outside the kept window.
        try{String text=raw==null?"":raw.trim(); Matcher mt=Pattern.compile("^(\\d{12,14})").matcher(text);if(!mt.find())return 0;String digits=mt.group(1);if(digits.length()==12)digits+="00";LocalDateTime local=LocalDateTime.parse(digits,DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));Matcher tz=Pattern.compile("([+-])(\\d{2}):?(\\d{2})").matcher(text.substring(mt.end()));Instant instant=tz.find()?local.toInstant(ZoneOffset.ofTotalSeconds((tz.group(1).equals("-")?-1:1)*(Integer.parseInt(tz.group(2))*60+Integer.parseInt(tz.group(3)))*60)):local.atZone(ZoneId.systemDefault()).toInstant();return instant.toEpochMilli();}catch(Exception e){return 0;}
    }

    private int signature(Library.Source source){return (source.epg+"|"+String.join("|",BUILT_IN_GUIDES)).hashCode();}
    /**
     * Characters other than letters, digits, underscore and hyphen are removed from the id to form
     * the file name.
     */
    private File cache(Library.Source source){return new File(context.getFilesDir(),"epg-"+source.id.replaceAll("[^a-zA-Z0-9_-]","")+".bin");}
    private void save(Library.Source source,Map<String,List<Programme>>data,Map<String,String>map,long saved){
        // The layout is magic, signature, save time, channel count, then for each channel its key
        // without the "sourceId:" prefix, its programme count and its programmes, then the alias
        // pairs without the prefix. AtomicFile keeps the old file when writing fails, and errors
        // are ignored.
        AtomicFile atomic=new AtomicFile(cache(source));FileOutputStream out=null;try{out=atomic.startWrite();DataOutputStream output=new DataOutputStream(new BufferedOutputStream(out));output.writeInt(CACHE_MAGIC);output.writeInt(signature(source));output.writeLong(saved);output.writeInt(data.size());for(Map.Entry<String,List<Programme>>entry:data.entrySet()){write(output,entry.getKey().substring(source.id.length()+1));output.writeInt(entry.getValue().size());for(Programme p:entry.getValue()){output.writeLong(p.start);output.writeLong(p.end);write(output,p.title);write(output,p.description);}}output.writeInt(map.size());for(Map.Entry<String,String>entry:map.entrySet()){write(output,entry.getKey().substring(source.id.length()+1));write(output,entry.getValue().substring(source.id.length()+1));}output.flush();atomic.finishWrite(out);}catch(Exception ignored){if(out!=null)atomic.failWrite(out);}
    }
    /**
     * Used by restore and read; a negative or oversized count throws IOException.
     */
    private static int checked(int count,int limit)throws IOException{if(count<0||count>limit)throw new IOException("Cache guida non valida");return count;}
    /**
     * Strings are capped at 16000 UTF-8 bytes, the same limit that read accepts.
     */
    private static void write(DataOutputStream out,String raw)throws IOException{byte[]bytes=raw.getBytes(StandardCharsets.UTF_8);int length=Math.min(bytes.length,16000);out.writeInt(length);out.write(bytes,0,length);}
    private static String read(DataInputStream in)throws IOException{byte[]bytes=new byte[checked(in.readInt(),16000)];in.readFully(bytes);return new String(bytes,StandardCharsets.UTF_8);}    
}
