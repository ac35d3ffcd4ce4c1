/*
 * Reads a saved cache map off the main thread and hands it to AudioCacheService. onHandleIntent
 * takes FILENAME and MERGE_AND_DELETE from the intent and calls AudioCacheMap.read. It registers
 * the map only when the read succeeded and the service was not destroyed meanwhile. Every outcome
 * ends in exactly one local broadcast that echoes both extras, so a receiver knows which file it
 * concerns and whether to merge it.
 */
package com.bellaro.SneezingSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * An {@link IntentService} that reads the private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME
 * and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onDestroy, and read by the worker thread after the read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
        // A missing extra reads as false, and here the value is only passed back in the broadcast.
        boolean mergeAndDelete = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", false);
        AudioCacheMap map;
        try {
            // A missing file takes the FILE_NOT_FOUND branch, and any other failure, such as bad
            // JSON or an unknown status name, takes ERROR; both return before anything is
            // registered.
            map = AudioCacheMap.read(this, fileName);
        } catch (FileNotFoundException e) {
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
            return;
        }
        // A load stopped before it ended registers nothing.
        if (cancelled) {
            sendBroadcast("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.CANCELLED", fileName, mergeAndDelete);
            return;
        }
        // Registered before LOADED is sent, so a receiver of LOADED can already fetch the map by
        // fileName.
        AudioCacheService.registerMap(fileName, map);
        sendBroadcast("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.LOADED", fileName, mergeAndDelete);
    }

    private void sendBroadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        // An intent's categories must all appear in a receiver's filter, so receivers of these
        // actions must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", fileName);
        intent.putExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
