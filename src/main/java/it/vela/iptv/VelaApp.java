/*
 * Owns the shared Library and Epg, loads the library once on a background thread at startup and
 * runs callbacks queued through whenLibraryReady on the main thread when loading ends. The load
 * error and the migration and recovery flags are kept under the app's monitor, and each can be
 * taken only once.
 */
package it.vela.iptv;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class VelaApp extends Application {
    public Library library;public Epg epg;
    final SeriesPlaybackQueue seriesPlaybackQueue=new SeriesPlaybackQueue();
    private final List<Runnable> readyCallbacks=new ArrayList<>();
    private Throwable loadError;
    private boolean migrated;
    private boolean recovered;
    public volatile boolean libraryLoaded;
    @Override public void onCreate(){
        super.onCreate();
        library=new Library(this);
        epg=new Epg(this);
        final String activeSource=getSharedPreferences("vela_ui",MODE_PRIVATE).getString("active_source","");
        Executors.newSingleThreadExecutor().execute(()->{
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean isMigrated=false,isRecovered=false;
            Throwable error=null;
            // A failure in consumeRecoveredSources is caught on its own, so the migration flag
            // from a successful read is kept.
            try{library.read(activeSource);isMigrated=library.consumeLegacyLoaded();
                try{isRecovered=library.consumeRecoveredSources();}catch(Throwable t){error=t;}}
            catch(Throwable t){error=t;}
            // libraryLoaded is set under the same lock whenLibraryReady checks, so each callback
            // is either queued before this point or posted directly after it.
            synchronized(this){loadError=error;migrated=isMigrated;recovered=isRecovered;libraryLoaded=true;}
            new Handler(Looper.getMainLooper()).post(()->{
                ArrayList<Runnable> jobs;
                synchronized(this){jobs=new ArrayList<>(readyCallbacks);readyCallbacks.clear();}
                for(Runnable job:jobs)job.run();});
            // Migrated data is saved only after the callbacks are posted, and a save failure is
            // ignored.
            if(isMigrated)try{library.save();}catch(Exception ignored){}
        });
    }
    public void whenLibraryReady(Runnable done){
        boolean ready;
        synchronized(this){ready=libraryLoaded;if(!ready)readyCallbacks.add(done);}
        if(ready)new Handler(Looper.getMainLooper()).post(done);
    }
    /**
     * Returns the stored error and clears it, so it is reported a single time.
     */
    public synchronized Throwable consumeLoadError(){Throwable out=loadError;loadError=null;return out;}
    public synchronized boolean consumeMigrated(){boolean out=migrated;migrated=false;return out;}
    public synchronized boolean consumeRecovered(){boolean out=recovered;recovered=false;return out;}
}
