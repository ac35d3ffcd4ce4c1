/*
 * Writes a registered cache map to its private file on a worker thread, running as a foreground
 * service. onHandleIntent looks the map up in AudioCacheService by FILENAME, checks whether the
 * service was destroyed meanwhile, and calls AudioCacheMap.save. Each outcome sends one local
 * broadcast carrying the file name.
 */
package com.bellaro.SneezingSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link IntentService} that saves the map AudioCacheService registered under FILENAME to that private
 * file, in the foreground, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onDestroy, and read by the worker thread before the write.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started by ContextCompat.startForegroundService, so it must go to the foreground at once.
        // Its own id, so its notification does not replace AudioCacheService's.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
        String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
        // Only a map registered with AudioCacheService can be saved; this service never reads the
        // file, so an unregistered name ends in ERROR.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        // Checked once before the write; a save already under way runs to its end.
        if (cancelled) {
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.CANCELLED", fileName);
            return;
        }
        try {
            // save throws IOException or JSONException, and both end in ERROR.
            map.save(this, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        sendBroadcast("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.SAVED", fileName);
    }

    private void sendBroadcast(String action, String fileName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name lets a receiver match the broadcast to the save it asked for.
        intent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
