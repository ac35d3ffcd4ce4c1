/*
 * Records a finished download in a cache file other than the current one, on a worker thread in
 * the foreground. onHandleIntent uses the map AudioCacheService has registered for
 * AUDIO_CACHE_FILENAME, else reads it from the file. It then marks KEY as cached and DOWNLOADED
 * and saves the map back. Every outcome sends one local broadcast carrying KEY; only SAVED also
 * passes the request's PATH and autoplay extras on, so a receiver can act on the downloaded file.
 */
package com.bellaro.SneezingSounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService}, in the foreground, that marks a download which finished for another cache file
 * than the current one as downloaded in that file's map (the registered one, else the one read from the
 * file), saves the map, and broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or
 * CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onDestroy, and read by the worker thread before the save.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started by ContextCompat.startForegroundService, so it must go to the foreground at once.
        // Its own id, so its notification does not replace AudioCacheService's.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This service reads its file name from AUDIO_CACHE_FILENAME, not FILENAME as the loader
        // and saver do.
        String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.KEY");
        // Built before the try, so every outcome, including ERROR and CANCELLED, carries KEY.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bellaro.SneezingSounds.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // A map read here is not registered, so the change lives only in the file it is saved
            // back to; a missing file throws FileNotFoundException and ends in ERROR.
            if (map == null) map = AudioCacheMap.read(this, fileName);
            if (cancelled) {
                result.setAction("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.CANCELLED");
                broadcastManager.sendBroadcast(result);
                return;
            }
            // Flag before status, so a status listener told of DOWNLOADED already finds the item
            // cached; both calls add the item if the key is missing.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.ERROR");
            broadcastManager.sendBroadcast(result);
            return;
        }
        result.setAction("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.SAVED");
        // Copied from the request only on SAVED; a missing AUTOPLAY reads as false.
        result.putExtra("com.bellaro.SneezingSounds.extra.PATH", intent.getStringExtra("com.bellaro.SneezingSounds.extra.PATH"));
        result.putExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", false));
        // The cast makes the generic getParcelableExtra pick the Parcelable overload of putExtra.
        result.putExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(result);
    }
}
