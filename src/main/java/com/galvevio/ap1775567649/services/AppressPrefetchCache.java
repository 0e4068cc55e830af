package com.galvevio.ap1775567649.services;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory prefetch result cache.
 *
 * Prefetched raw HTML is stored here per slug so a later render can use it
 * directly instead of making a second network request.
 *
 * TTL: 5 minutes. Stale entries are evicted on peek(), so no background
 * eviction thread is needed.
 *
 * Memory cap: 10 MB total. When a set() pushes us over the limit, the
 * oldest entries are evicted.
 */
public final class AppressPrefetchCache {

    /**
     * 300,000 ms.
     */
    private static final long TTL_MS     = 5 * 60 * 1000L;
    /**
     * 10,485,760 bytes, compared against UTF-8 byte counts.
     */
    private static final int  MAX_BYTES  = 10 * 1024 * 1024;   // 10 MB

    private static final class Entry {
        final String html;
        final long   storedAt;
        final int    bytes;
        Entry(String html, long storedAt, int bytes) {
            this.html     = html;
            this.storedAt = storedAt;
            this.bytes    = bytes;
        }
    }

    private static AppressPrefetchCache instance;
    public  static synchronized AppressPrefetchCache getInstance() {
        if (instance == null) instance = new AppressPrefetchCache();
        return instance;
    }
    private AppressPrefetchCache() {}

    /**
     * Insertion order, not access order. peek() does not reorder entries, so eviction follows
     * write age, not read recency.
     */
    private final LinkedHashMap<String, Entry> store      = new LinkedHashMap<>();
    private int  totalBytes = 0;
    // Slugs whose prefetch was deliberately aborted, with the time of the abort.
    // Entries expire after ABORTED_TTL_MS so they can't cause permanent skips.
    private final Map<String, Long> aborted = new HashMap<>();
    /**
     * 10,000 ms. Marks are removed only when wasRecentlyAborted() finds them expired; clear()
     * leaves them in place.
     */
    private static final long ABORTED_TTL_MS = 10_000L;

    // ── Write ──────────────────────────────────────────────────────────

    /**
     * Stores prefetch HTML for a slug. Overwrites any existing entry.
     * If the new entry pushes us over MAX_BYTES, evicts the oldest entries
     * until back under the cap (the newest entry is always kept).
     */
    public synchronized void set(String slug, String html) {
        // Null or empty input is ignored and leaves any existing entry untouched.
        if (slug == null || slug.isEmpty() || html == null || html.isEmpty()) return;
        int bytes;
        try {
            // A UTF-8 byte count. Example: "é" counts as 2.
            bytes = html.getBytes("UTF-8").length;
        } catch (Exception ignored) {
            bytes = html.length() * 2; // rough fallback
        }
        // Remove old entry for this slug so byte count is accurate
        Entry old = store.remove(slug);
        if (old != null) totalBytes -= old.bytes;

        store.put(slug, new Entry(html, System.currentTimeMillis(), bytes));
        totalBytes += bytes;

        // Evict oldest entries until under cap
        while (totalBytes > MAX_BYTES && store.size() > 1) {
            Iterator<Map.Entry<String, Entry>> it = store.entrySet().iterator();
            if (!it.hasNext()) break;
            Map.Entry<String, Entry> oldest = it.next();
            totalBytes -= oldest.getValue().bytes;
            it.remove();
        }
    }

    // ── Read ───────────────────────────────────────────────────────────

    /**
     * Returns the cached HTML for a slug if present and not stale.
     * If stale, removes the entry and returns null.
     * Does NOT remove the entry on hit — caller may still find it useful
     * if the page is navigated to again within TTL.
     */
    public synchronized String peek(String slug) {
        if (slug == null) return null;
        Entry e = store.get(slug);
        if (e == null) return null;
        // Strictly greater, so an entry exactly 300,000 ms old is still returned.
        if (System.currentTimeMillis() - e.storedAt > TTL_MS) {
            store.remove(slug);
            totalBytes -= e.bytes;
            return null;
        }
        return e.html;
    }

    // ── Invalidation ───────────────────────────────────────────────────

    /** Clears the entire cache. */
    public synchronized void clear() {
        store.clear();
        totalBytes = 0;
    }

    /** Removes a single slug. */
    public synchronized void remove(String slug) {
        if (slug == null || slug.isEmpty()) return;
        Entry e = store.remove(slug);
        if (e != null) totalBytes -= e.bytes;
    }

    // ── Aborted-fetch tracking ─────────────────────────────────────────

    /**
     * Records that a prefetch for this slug was deliberately aborted, so a
     * concurrent reader can call wasRecentlyAborted() instead of waiting on it.
     */
    public synchronized void markAborted(String slug) {
        if (slug == null || slug.isEmpty()) return;
        aborted.put(slug, System.currentTimeMillis());
    }

    /**
     * Returns true if this slug had its prefetch fetch deliberately aborted within
     * the last ABORTED_TTL_MS milliseconds.
     */
    public synchronized boolean wasRecentlyAborted(String slug) {
        if (slug == null) return false;
        Long t = aborted.get(slug);
        if (t == null) return false;
        if (System.currentTimeMillis() - t > ABORTED_TTL_MS) {
            aborted.remove(slug);
            return false;
        }
        return true;
    }
}
