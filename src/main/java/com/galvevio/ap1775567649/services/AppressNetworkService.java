package com.galvevio.ap1775567649.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppressNetworkService
 *
 * Lightweight singleton that tracks device-level network connectivity
 * via ConnectivityManager.NetworkCallback and delivers change events on
 * the main thread.
 *
 * Usage:
 *
 *   // Start once
 *   AppressNetworkService.getInstance().start(context);
 *
 *   // React to changes
 *   AppressNetworkService.getInstance().addListener(new AppressNetworkService.Listener() {
 *       public void onConnectivityChanged(boolean isOnline) { ... }
 *   });
 *
 *   // Check current state synchronously
 *   boolean online = AppressNetworkService.getInstance().isOnline();
 */
public class AppressNetworkService {

    // ── Interface ────────────────────────────────────────────────────
    public interface Listener {
        void onConnectivityChanged(boolean isOnline);
    }

    // ── Singleton ────────────────────────────────────────────────────
    private static AppressNetworkService instance;
    /**
     * Lazy creation under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized AppressNetworkService getInstance() {
        if (instance == null) instance = new AppressNetworkService();
        return instance;
    }
    private AppressNetworkService() {}

    // ── State ────────────────────────────────────────────────────────
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private boolean started = false;

    // Volatile so cross-thread reads (network callback updates from non-main threads) are safe.
    private volatile boolean isOnline = true;

    // The internet-capable networks up now. A handover brings the new one before the old one goes.
    private final Set<Network> networks = ConcurrentHashMap.newKeySet();

    // Prevents the offline Toast from firing more than once per offline session.
    private boolean hasShownToastThisOfflineSession = false;

    // ── Public API ───────────────────────────────────────────────────

    /** Call once on app start. Safe to call multiple times. */
    public void start(Context context) {
        if (started) return;
        // Set before the null check, so if no ConnectivityManager is available, later calls return
        // early and never retry.
        started = true;

        ConnectivityManager cm = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // With no network at all no callback comes, so the state starts from the active network.
        isOnline = cm.getActiveNetwork() != null;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // The callback object is not kept, so nothing shown here unregisters it.
        cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { networks.add(network); deliver(true); }
            @Override public void onLost(Network network)      { networks.remove(network); deliver(!networks.isEmpty()); }
        });
    }

    /** Returns true if the device currently has an active Internet connection. */
    public boolean isOnline() { return isOnline; }

    /** Register a listener. Adding the same instance twice is a no-op. */
    public void addListener(Listener l) {
        synchronized (listeners) {
            // contains() uses equals(), so an equal listener is not added twice.
            if (!listeners.contains(l)) listeners.add(l);
        }
    }

    /** Remove a listener (call from Activity.onDestroy to avoid leaks). */
    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Returns true if the offline Toast should be shown for this new offline session.
     * The Toast is shown at most once per continuous offline period — it resets when
     * connectivity is restored.
     */
    public synchronized boolean shouldShowOfflineToast() {
        // The first call after going offline returns true. Later calls return false until
        // deliver(true) clears the flag.
        if (isOnline || hasShownToastThisOfflineSession) return false;
        hasShownToastThisOfflineSession = true;
        return true;
    }

    // ── Internal ─────────────────────────────────────────────────────

    private void deliver(boolean online) {
        boolean prev = this.isOnline;
        this.isOnline = online;
        // Repeated events with the same value notify no one. Example: two onAvailable calls in a
        // row notify once.
        if (prev == online) return;

        // Reset the toast flag when connectivity is restored so the next
        // offline period will show the Toast again.
        if (online) {
            synchronized (this) {
                hasShownToastThisOfflineSession = false;
            }
        }

        // Listeners are called on the main thread over a copy, so a listener may add or remove
        // listeners during the callback.
        main.post(() -> {
            List<Listener> snapshot;
            synchronized (listeners) {
                snapshot = new ArrayList<>(listeners);
            }
            for (Listener l : snapshot) l.onConnectivityChanged(online);
        });
    }
}
