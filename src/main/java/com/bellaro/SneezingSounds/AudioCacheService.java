/*
 * Keeps one audio cache map as the current cache, named by a cache file, and lets callers
 * download, delete and query entries in it while saves, loads and downloads run in other services.
 * Those services report back through local broadcasts, which four inner receivers registered in
 * onCreate turn into map updates and this service's own broadcasts. Every status change passes
 * through broadcastListener, which stamps lastStatusChange; isDirty compares that stamp with
 * lastSaved, so saves are started only when something changed. Each started download raises
 * activeDownloads and keeps the service in the foreground, and each final outcome lowers it; at
 * zero a dirty map is saved and the notification removed. A static registry shares maps by file
 * name.
 */
package com.bellaro.SneezingSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Keys whose download outcome this service still waits for. It is set back to null rather than
	 * left empty, so every reader checks for null or goes through isPending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file whose load was last started by loadFile and has not yet been
	 * answered, or "" when none is running. Loader broadcasts for any other name are ignored,
	 * except merge loads.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in progress, or "" when none. Saver broadcasts only count when their file
	 * name matches it, and startSave will not start a second save under the same name.
	 */
	private String savingFileName;
	/**
	 * Name under which currentMap is registered and saved. It stays "" until selectCache runs, and
	 * downloads tag their intents with it so results can be routed back.
	 */
	private String currentFileName = "";
	private String pendingLoadName = "";
	/**
	 * Millisecond stamps from System.currentTimeMillis(): lastStatusChange is the latest change or
	 * load, saveStarted is when the running save began, and lastSaved is the start of the last
	 * save that succeeded.
	 */
	private long lastStatusChange;
	private long lastSaved;
	private long saveStarted;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Turns the map's delete results into this service's broadcasts: DELETED on success, or only
	 * an ERROR carrying the unable_to_delete_file message on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				// Unable to delete the file for some reason, skip the Deleted broadcast and broadcast just an Error.
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created before onCreate runs; onCreate replaces it only if it is null or EMPTY_MAP, then
	 * attaches broadcastListener.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
	/**
	 * Stamping lastStatusChange first is what makes isDirty true after any status change. It then
	 * sends STATUS_CHANGE with the status's enum name and the key, and finally forwards the change
	 * to listener when one is set.
	 */
	private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			AudioCacheService.this.lastStatusChange = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bellaro.SneezingSounds.extra.STATUS", status.name());
			intent.putExtra("com.bellaro.SneezingSounds.extra.FILE", key);
			AudioCacheService.this.broadcaster.sendBroadcast(intent);
			if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(key, status);
		}
	};
	private AudioCacheApi.StatusListener listener;
	
	/**
	 * Capacity given to each AudioCacheMap that this service creates.
	 */
	static int getDefaultCapacity() { return 1024; }

	/**
	 * Handles the five FileDownloader broadcasts. A broadcast is taken for the current cache when
	 * its AUDIO_CACHE_FILENAME equals currentFileName, or else when the current map reports the
	 * key available.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.AUDIO_CACHE_FILENAME");
			// A null filename extra never counts as current, so the map check below must then
			// accept the key.
			final boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
			if ("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Check if the key is in the current map.
					if (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key)) {
						String path = intent.getStringExtra("com.bellaro.SneezingSounds.extra.TO_PATH");
						AudioCacheService.this.currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
						// The key is added again even if download() already added it. The set
						// ignores duplicates, and this also covers downloads this service did not
						// start.
						AudioCacheService.this.trackPending(key);
						AudioCacheService.this.broadcastDownloading(key, path);
					}
				}
			}
			if ("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key)) {
						String path = intent.getStringExtra("com.bellaro.SneezingSounds.extra.TO_PATH");
						AudioCacheService.this.currentMap.setItemFlag(key, true);
						// The flag is set before the status changes, so anything reacting to
						// DOWNLOADED already sees the item marked.
						AudioCacheService.this.currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									// A cancelled PendingIntent is ignored, and the download still
									// counts as complete.
									pi.send();
								} catch (CanceledException e) {
								}
							}
						}
						// This must be read before the key is removed from pendingDownloads below;
						// after removal isPending(key) would be false and activeDownloads would
						// never go down.
						boolean fgNotification = (isCurrentFile || AudioCacheService.this.isPending(key));
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						if (fgNotification) {
							// Each download() call that started the downloader raised activeDownloads
							// once through showForeground, and this is the matching decrement. The
							// count is clamped at zero. Only when it reaches zero is a pending
							// save started and the notification removed, so one finished download
							// does not hide the notification of another still running.
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveCurrentIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
										
					}
					// A download tagged with another cache file's name is handed to
					// AudioCacheUpdater with SET_DOWNLOADED, so that file records it. This runs
					// even when the block above also updated the current map. If that block did
					// not run, the key stays pending and the updater's SAVED broadcast lowers
					// activeDownloads instead.
					if (!isCurrentFile) {
						String path = intent.getStringExtra("com.bellaro.SneezingSounds.extra.TO_PATH");
						if (cacheFileName != null && cacheFileName.length() > 0) {
							if (key != null && key.length() > 0) {
								if (path != null && path.length() > 0) {
									
									final Intent updInt = new Intent("com.bellaro.SneezingSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// The original downloader extras, including AUTOPLAY and
										// AUTOPLAY_INTENT, are carried along; the three extras set
										// after them win over any with the same names.
										updInt.putExtras(intent.getExtras());
									}
									updInt.putExtra("com.bellaro.SneezingSounds.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									updInt.putExtra("com.bellaro.SneezingSounds.extra.KEY", key);
									updInt.putExtra("com.bellaro.SneezingSounds.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, updInt);
								}
							}
						}
					}
				}
			}
			// Updates the shared download notification in place. Only the content text and
			// progress change; the title and flags come from the reused builder.
			if ("com.bellaro.SneezingSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean fgNotification = isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key);
					if (fgNotification) {
						long progress = intent.getLongExtra("com.bellaro.SneezingSounds.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.bellaro.SneezingSounds.extra.TOTAL_BYTES", 0);
						String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.TO_PATH");
						String fileNameOnly = "";
						// Strips the directory, trying '/' first and '\' only when there is no
						// '/'. For example, "/data/files/cache/a.mp3" becomes "a.mp3", and a path
						// with neither separator is shown whole.
						if (file != null) {
							fileNameOnly = file;
							int pos = fileNameOnly.lastIndexOf('/');
							if (pos < 0) {
								pos = fileNameOnly.lastIndexOf('\\');
							}
							if (pos >= 0) {
								fileNameOnly = fileNameOnly.substring(pos + 1);
							}
						}
						Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(fileNameOnly)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Using the same id as startForeground replaces the foreground
						// notification rather than adding a second one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A cancel only lowers activeDownloads for a key that was pending or that belongs to
			// the current file. Other cancels change the item status and nothing else.
			if ("com.bellaro.SneezingSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean fgNotification = false;
					if (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key)) {
						AudioCacheService.this.currentMap.setItemStatus(key, CacheItem.Status.CANCELLED);
						if (isCurrentFile || AudioCacheService.this.isPending(key)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(key);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
							fgNotification = true;
						}
					}
					if (fgNotification) {
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			// Same counting as CANCELLED, with an ERROR broadcast first. It carries the
			// downloader's message when one is given and is sent bare otherwise.
			if ("com.bellaro.SneezingSounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					boolean fgNotification = false;
					if (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key)) {
						AudioCacheService.this.currentMap.setItemStatus(key, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.bellaro.SneezingSounds.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (isCurrentFile || AudioCacheService.this.isPending(key)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(key);
								if (AudioCacheService.this.pendingDownloads.isEmpty()) {
									AudioCacheService.this.pendingDownloads = null;
								}
							}
							fgNotification = true;
						}
					}
					if (fgNotification) {
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of the AudioCacheUpdater runs started for downloads that belonged to another
	 * cache file. A key that is still pending had its download counted in activeDownloads, so each
	 * of these outcomes is where that count is lowered.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.bellaro.SneezingSounds.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								// As in the downloader receiver, a cancelled autoplay intent is
								// ignored.
								pi.send();
							} catch (CanceledException e) {
							}
						}
					}
					if (AudioCacheService.this.isPending(key)) {
						// isPending returned true, so pendingDownloads is not null here.
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						// Keys that are not pending were already counted down by the downloader's
						// DOWNLOADED handling, so only the broadcast is sent.
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveCurrentIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Loads started by loadAndMerge carry MERGE_AND_DELETE and
	 * skip the loadingFileName check, because loadAndMerge never sets that field.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean done = false;
						// Merge path: the map the loader registered under file takes this
						// service's listeners, absorbs the current map's entries and becomes the
						// current map, still registered under currentFileName. For example, with
						// current "a" and a merge of "b", b's entries and a's end up under "a".
						if (file != null && file.length() > 0 && !file.equals(AudioCacheService.this.currentFileName)) {
							AudioCacheMap map = getMap(file);
							if (map != null) {
								map.mapListener = AudioCacheService.this.mapListener;
								map.statusListener = AudioCacheService.this.broadcastListener;
								if (map != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
									map.mergeFrom(AudioCacheService.this.currentMap);
								}
								AudioCacheService.this.currentMap = map;
								registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory; the merged source file is deleted in the background
								// and its result is not used.
								File f = getFileStreamPath(file);
								final String path = f.getAbsolutePath();
								FileDeleteTask deleter = null;
								if (f.exists()) {
									deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									});
									deleter.execute(path);
								}
								// Marking the name makes later loadAndMerge calls for it return at
								// once, and dropping it from the registry leaves only the merged
								// copy under currentFileName.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0) if (AudioCacheService.caches != null) AudioCacheService.caches.remove(file);
								done = true;
							}
						}
						if (done) {
							// The merged entries have not been saved yet, so stamping the change
							// makes isDirty true.
							AudioCacheService.this.lastStatusChange = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(file);
						}
					} else if (file.equals(AudioCacheService.this.currentFileName)) {
						// loadingFileName still holds file during this call, so if no map is
						// registered under file and selectCache makes a new one, its loadFile call
						// sees the same name and does not start another load. Clearing the field
						// only after this keeps that guard.
						AudioCacheService.this.selectCache(file, true);
						if (file.equals(AudioCacheService.this.pendingLoadName)) {
							AudioCacheService.this.pendingLoadName = "";
						}
						// A finished load counts as a change, so the next saveCurrentIfChanged
						// writes the loaded state.
						AudioCacheService.this.lastStatusChange = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(file);
						AudioCacheService.this.loadingFileName = "";
					} else if (file.equals(AudioCacheService.this.loadingFileName)) {
						// A file that is not current stays registered for a later switch to it.
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				// Only the load this service is tracking is reported; cancels of other loads are
				// dropped.
				if (file != null && file.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(file);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", false);
				// A missing merge source is marked so loadAndMerge will not try it again; there is
				// no error broadcast for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are dropped without any broadcast.
				if (!mergeAndDelete && file != null && file.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the save named in savingFileName. Every outcome clears
	 * that name so a later startSave for it can run, and each then starts any load waiting in
	 * pendingLoadName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFileName)) {
					// lastSaved advances to the save's start only when the broadcast matches the save
					// this service started. isDirty compares it with lastStatusChange.
					AudioCacheService.this.lastSaved = AudioCacheService.this.saveStarted;
					AudioCacheService.this.broadcastSaved(file);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(file);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}
				}
			}
			if ("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
				if (file != null && file.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
						AudioCacheService.this.pendingLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Static registry of maps by cache file name, shared by every instance in the process and
	 * created on first registerMap. ConcurrentHashMap accepts no null values, which is why a null
	 * map removes the entry instead.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Empty or null names are ignored; a null map unregisters the name.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) return;
		if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (caches == null) return;
		if (map != null) {
			caches.put(fileName, map);
		} else {
			caches.remove(fileName);
		}
	}
	
	/**
	 * Returns null for an empty name, before anything is registered, or when the name is not
	 * registered.
	 */
	public static AudioCacheMap getMap(String fileName) {
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0) if (caches != null) map = caches.get(fileName);
		return map;
	}

	/**
	 * Stores "notfound_" + fileName as true in the private "AudioCacheService" preferences.
	 * apply() writes to disk in the background, but the in-memory value is visible to
	 * isMarkedNotFound at once.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}
	
	/**
	 * Names never marked, and empty names, read as false.
	 */
	private static boolean isMarkedNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return false;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return false;
		return preferences.getBoolean("notfound_" + fileName, false);
	}

	/**
	 * Called when the last active download ends and from onDestroy. It saves the current map under
	 * currentFileName, which startSave skips while that name is "".
	 */
	private void saveCurrentIfChanged() {
		if (isDirty()) {
			startSave(currentFileName, currentMap);
		}
	}
	
	/**
	 * Makes fileName the current cache. A registered map is reused and given this service's
	 * listeners. Otherwise a new map is registered under the name and a load is started for it.
	 * With merge, the map first absorbs the entries of the current map. currentFileName changes last.
	 */
	private void selectCache(String fileName, boolean merge) {
		AudioCacheMap selected = getMap(fileName);
		if (selected == null) {
			AudioCacheMap created = new AudioCacheMap(getDefaultCapacity(), mapListener);
			if (merge && currentMap != null) created.mergeFrom(currentMap);
			currentMap = created;
			currentMap.statusListener = broadcastListener;
			registerMap(fileName, currentMap);
			loadFile(fileName);
		} else {
			selected.mapListener = mapListener;
			selected.statusListener = broadcastListener;
			// The identity check keeps the map from merging its own entries into itself.
			if (merge && currentMap != null && selected != currentMap) selected.mergeFrom(currentMap);
			currentMap = selected;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Built once and reused, so every progress update keeps the title, icon and ongoing flag.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads started by download() whose final outcome has not arrived. Handlers
	 * clamp it at zero on each decrement.
	 */
	private int activeDownloads;
	/**
	 * True while a status change or load is newer than the start of the last completed save. Both
	 * stamps come from System.currentTimeMillis(), so a change in the same millisecond as the
	 * save's start does not count.
	 */
	private boolean isDirty() {
		return lastStatusChange > lastSaved;
	}
	/**
	 * The save intent carries only the file name, so the map is registered under that name before
	 * the saver starts.
	 */
	private void saveCurrent() {
		registerMap(currentFileName, currentMap);
		saveMap(currentFileName);
	}
	/**
	 * Uses the "audio_cache" channel, which onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * One increment per started download. Repeated calls reuse the same notification id, so there
	 * is still only one foreground notification.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Always saves currentMap, whichever map is registered under filename; a SAVE_CACHE with
	 * another name registers the current map under that name too.
	 */
	private void saveMap(String filename) {
		startSave(filename, currentMap);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands out this instance itself, so bound callers use the AudioCacheApi methods directly
		// in-process.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster has to exist before any receiver is registered and before
		// broadcastListener can fire.
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			nc.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			nc.setShowBadge(false);
			nc.enableLights(false);
			nc.enableVibration(false);
			notificationManager.createNotificationChannel(nc);
		}
		// On Android O and later, a notification channel must exist before notifications posted to
		// it can appear; IMPORTANCE_LOW with no lights, vibration or badge keeps progress updates
		// quiet.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		currentMap.statusListener = broadcastListener;
		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// instance cannot register it twice.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bellaro.SneezingSounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Starting with no tracked save or load keeps stale names from blocking startSave
				// and loadFile.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.bellaro.SneezingSounds.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/**
	 * Local broadcasts stay inside this process. Each receiver and each broadcast in this class
	 * goes through this one instance.
	 */
	LocalBroadcastManager broadcaster;
	
	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so later broadcasts cannot change state;
		// the SAVED for that final save is therefore not received here.
		if (downloaderReceiver != null) { broadcaster.unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
		if (saverReceiver != null) { broadcaster.unregisterReceiver(saverReceiver); saverReceiver = null; savingFileName = ""; }
		if (loaderReceiver != null) { broadcaster.unregisterReceiver(loaderReceiver); loaderReceiver = null; loadingFileName = ""; }
		if (updaterReceiver != null) { broadcaster.unregisterReceiver(updaterReceiver); updaterReceiver = null; }
		saveCurrentIfChanged();
		// Detaching the listeners stops a map still held in the registry from calling back into
		// this destroyed service.
		if (currentMap != null) { currentMap.statusListener = null; currentMap.mapListener = null; }
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.START")) {
			
		} else if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
			// Fall back to the current filename when none is given.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			// With ONLY_IF_CHANGED the save is skipped unless a status change or load is newer
			// than the last successful save.
			if (intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.ONLY_IF_CHANGED", false)) {
				if (isDirty()) saveMap(fileName);
			} else {
				saveMap(fileName);
			}
		} else if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FILENAME");
			// Fall back to the current filename when none is given.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			loadFile(fileName);
		} else if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT");
			// The boolean result of download() is not reported back to the sender of the intent.
			download(key, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.bellaro.SneezingSounds.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.bellaro.SneezingSounds.extra.FROM_URI");
			deleteCache(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Skips an empty name, a null map, or a save already running under the same name. A different
	 * name starts another save and takes over savingFileName, so only that save's broadcast is
	 * matched.
	 */
	private void startSave(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0) return;
		if (map == null) return;
		if (!fileName.equals(savingFileName)) {
			final Intent saveintent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, map);
			saveintent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Stamped before the save starts, so changes made while it runs stay newer than
			// lastSaved. For example, a start at 1000 and a change at 1005 leave isDirty true
			// after SAVED sets lastSaved to 1000.
			saveStarted = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveintent);
		}
	}

	/**
	 * Starts AudioCacheLoader unless a load of the same name is already being tracked; its result
	 * arrives in AudioCacheLoaderReceiver.
	 */
	final void loadFile(String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		if (!fileName.equals(loadingFileName)) {
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if (fileName.equals(pendingLoadName)) pendingLoadName = "";
		}
	}

	/**
	 * The set is created on first use; pendingDownloads is null whenever nothing is pending.
	 */
	private void trackPending(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	// AudioCacheApi implementation
	@Override
	public final void saveCache(String key) {
		// A null key throws here, and an empty one does nothing. A key equal to currentFileName
		// returns at once. With no current name, the current map's entries are merged into the
		// cache for key. Otherwise the current map is saved under its old name and the cache
		// switches to key without merging.
		if (key.length() > 0) {
			if (currentMap != null) {
				if (key.equals(currentFileName)) return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(key, true);
					return;
				}
				saveCurrent();
			}
			selectCache(key, false);
		}
	}

	@Override
	public final void loadAndMerge(String key) {
		// Names marked not found, or equal to the current file, are skipped. The load is not
		// tracked in loadingFileName, so it neither blocks nor is blocked by loadFile.
		if (key.length() > 0) {
			if (isMarkedNotFound(this, key)) return;
			if (key.equals(currentFileName)) return;
			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", key);
			loadIntent.putExtra("com.bellaro.SneezingSounds.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}
	
	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or the
	 * download was started. It returns false for a null or empty key, with no connection, or with
	 * no current map. Overwrite skips the cache check and downloads again.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		if (isPending(key)) return true;
		if (currentMap != null) {
			if (key != null && key.length() > 0) {
				if (!overwrite) {
					if (currentMap.isCached(key)) {
						final String targetPath = currentMap.getFilePath(key);
						if (new File(targetPath).exists()) {
							currentMap.setItemStatus(key, CacheItem.Status.READY);
							broadcastAlreadyInCache(key, targetPath);
							return true;
						}
					}
				}
			} else {
				return false;
			}
			if (ConnectivityChecker.isConnected()) {
				// The status becomes QUEUED before the downloader starts; cancelDownload relies on
				// this status.
				currentMap.setItemStatus(key, CacheItem.Status.QUEUED);
				new File(currentMap.getDirectory()).mkdirs();
				final String tempPath = currentMap.makeTempPath(key);
				currentMap.setTempPath(key, tempPath);
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", key);
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", currentMap.getFilePath(key));
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY", autoplay);
				// Tagging the intent with the cache file name lets FileDownloaderReceiver tell
				// results for this cache from results for another one.
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				downloadIntent.putExtra("com.bellaro.SneezingSounds.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.bellaro.SneezingSounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				final Notification foregroundNotification = getNotificationBuilder().setContentText("").build();
				// The foreground notification is shown before the downloader starts, and each call
				// raises activeDownloads for the matching decrement on the final broadcast.
				showForeground(foregroundNotification);
				startService(downloadIntent);
				trackPending(key);
				return true;
			}
		}
		return false;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public final boolean queueDownload(String key) {
		return download(key, false, false, null);
	}

	@Override
	public final void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
		// then sets the status and lowers activeDownloads; nothing changes here at once.
		if (currentMap != null && key != null && key.length() > 0) {
			final CacheItem.Status status = currentMap.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				final Intent cancelIntent = new Intent("com.bellaro.SneezingSounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", key);
				cancelIntent.putExtra("com.bellaro.SneezingSounds.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.bellaro.SneezingSounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}
	
	@Override
	public final boolean deleteCache(final String key) {
		// Returns true once a cached key is handled, even though the file delete runs later on a
		// FileDeleteTask. Its outcome arrives as a DELETED or ERROR broadcast.
		if (currentMap != null) {
			if (key != null && key.length() > 0) {
					if (currentMap.isCached(key)) {
						final String f = currentMap.getFilePath(key);
						// A cached key with no file path counts as handled without any change.
						if (f == null || f.length() <= 0) return true;
						File file = new File(f);
						if (file.exists()) {
							final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean success) {
									if (success) {
										AudioCacheService.this.currentMap.setItemFlag(key, false);
										AudioCacheService.this.currentMap.setItemStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, f);
									} else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, f));
									}
								}
							});
							task.execute(f);
						} else {
							// When the file is already gone the entry is reset at once, with no
							// DELETED broadcast.
							currentMap.setItemFlag(key, false);
							currentMap.setItemStatus(key, CacheItem.Status.READY);
						}
						return true;
					}
			}
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends ERROR with no message, for failures that come without one.
	 */
	final void broadcastError() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FILE", "");
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Uses the same ERROR action as broadcastError and adds the message and the file or key it
	 * concerns.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FILE", file);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		// currentMap is null only after onDestroy; every getter below then falls back to an empty
		// or false value.
		if (currentMap != null) {
			return currentMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isAvailable(String key) {
		if (currentMap != null) {
			return currentMap.isAvailable(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (currentMap != null) {
			return currentMap.isCached(key);
		}
		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if (currentMap != null) {
			return currentMap.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getTempPath(String key) {
		if (currentMap != null) {
			return currentMap.getTempPath(key);
		}
		return "";
	}
	
	private void broadcastSaved(String file) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", file);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent both after a plain load of the current file and after a merge load.
	 */
	final void broadcastLoaded(String file) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", file);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String file) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bellaro.SneezingSounds.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bellaro.SneezingSounds.extra.FILENAME", file);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setItemSize(String key, int size) {
		// Setters do nothing once the service has been destroyed and currentMap is null.
		if (currentMap != null) {
			currentMap.setItemSize(key, size);
		}
	}

	@Override
	public final void setItemSizeState(String key, int size, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setItemSizeState(key, size, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setItemStatus(key, status);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean value) {
		if (currentMap != null) {
			currentMap.setItemFlag(key, value);
		}
	}

	@Override
	public final String getCacheDirectory() {
		// Directory of the current map, which download() creates before starting a download.
		if (currentMap != null) return currentMap.getDirectory();
		return "";
	}
	
}
