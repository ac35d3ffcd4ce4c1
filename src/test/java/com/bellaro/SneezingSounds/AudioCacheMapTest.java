/*
 * Checks AudioCacheMap under Robolectric: least-recently-used eviction past capacity with its
 * deletion callback, merging, a save and read round trip, and the defaults for unknown keys.
 */
package com.bellaro.SneezingSounds;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = new ArrayList<>();
    /**
     * Capacity 2; the listener logs each eviction as "key path ok".
     */
    private final AudioCacheMap m = new AudioCacheMap(2, (k, p, ok) -> deleted.add(k + " " + p + " " + ok));

    @Test public void capacityEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        // Entry a's path is made a folder holding x, so deleting it is expected to fail and be
        // logged with false.
        File fb = new File(m.getFilePath("b")), fa = new File(m.getFilePath("a"), "x");
        assertTrue(fa.mkdirs() && fb.createNewFile());
        m.setItemStatus("a", CacheItem.Status.READY);
        m.setItemStatus("b", CacheItem.Status.READY);
        // Touching a makes b the least recently used, so adding c evicts b.
        m.setItemFlag("a", true);
        m.setItemStatus("c", CacheItem.Status.QUEUED);
        assertEquals("[b " + fb + " true]", deleted.toString());
        assertFalse(fb.exists() || m.isAvailable("b"));
        assertTrue(m.isAvailable("a") && m.isAvailable("c"));
        // Adding d then evicts a, which is now older than c.
        m.setItemSize("d", 1);
        assertEquals("a " + fa.getParent() + " false", deleted.get(1));
    }

    @Test public void mergeTakesOnlyMissingEntries() {
        m.setItemSizeState("a", 1, CacheItem.Status.READY);
        m.setItemFlag("a", true);
        AudioCacheMap other = new AudioCacheMap(9, null);
        // These values differ from the ones in m, to show that existing entries win over merged
        // ones.
        other.setItemSizeState("a", 2, CacheItem.Status.ERROR);
        other.setItemSizeState("b", 3, CacheItem.Status.DOWNLOADED);
        m.mergeFrom(other);
        CacheItem a = m.getItem("a");
        assertTrue(a.cached && a.size == 1 && a.status == CacheItem.Status.READY);
        assertEquals(CacheItem.Status.DOWNLOADED, m.getStatus("b"));
        assertEquals(3, m.getItem("b").size);
    }

    @Test public void savedFormatRoundTripKeepsFieldsAndOrder() throws Exception {
        AudioCacheMap big = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // The key mixes a quote, a non-ASCII letter, a newline and query characters to exercise
        // key escaping in the saved format.
        String odd = "http://h/\"é\n?a=1&b";
        big.setItemSizeState(odd, 42, CacheItem.Status.ERROR);
        big.setItemFlag(odd, true);
        big.setTempPath(odd, "/t/x.tmp");
        big.setItemStatus("old", CacheItem.Status.READY);
        // Touching odd again after old makes old the least recently used entry.
        big.setItemSize(odd, 43);
        big.save(app, "f");
        AudioCacheMap read = AudioCacheMap.read(app, "f");
        CacheItem i = read.getItem(odd);
        assertTrue(i.cached && i.size == 43 && i.status == CacheItem.Status.ERROR && i.tempPath.equals("/t/x.tmp"));
        // Adding capacity minus one keys to the two read back overflows by one, so old is expected
        // to go and odd to stay, which checks that recency order survives saving.
        for (int n = 1; n < AudioCacheService.getDefaultCapacity(); n++) read.setItemStatus("k" + n, CacheItem.Status.READY);
        assertFalse(read.isAvailable("old"));
        assertTrue(read.isAvailable(odd));
    }

    @Test public void unknownKeyReadsEmptyAndIsNotAdded() {
        CacheItem i = m.getItem("x");
        // An unknown key reads as not cached, size 0, READY and an empty temp path, and is not
        // added.
        assertTrue(!i.cached && i.size == 0 && i.status == CacheItem.Status.READY && i.tempPath.equals(""));
        assertFalse(m.isCached("x"));
        assertEquals(CacheItem.Status.READY, m.getStatus("x"));
        assertEquals("", m.getTempPath("x"));
        assertFalse(m.isAvailable("x"));
    }
}
