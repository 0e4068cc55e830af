package com.galvevio.ap1775567649.controllers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton registry that lets feature plugins receive messages by name
 * without this scaffold needing to hard-code calls to them.
 */
public final class AppressIntegrationBridge {

    /** Hook target — feature plugins implement this in their own classes. */
    public interface Handler {
        void handle(JSONObject payload);
    }

    private static final AppressIntegrationBridge INSTANCE = new AppressIntegrationBridge();

    public static AppressIntegrationBridge shared() { return INSTANCE; }

    /**
     * Only read or written while holding lock.
     */
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Object lock = new Object();

    private AppressIntegrationBridge() {}

    /**
     * Register a handler under the given name. Last registration wins
     * for a given name.
     */
    public void register(String name, Handler handler) {
        // Null names or handlers are ignored without error.
        if (name == null || handler == null) return;
        synchronized (lock) {
            handlers.put(name, handler);
        }
    }

    /**
     * Dispatches the payload to the handler registered under the name.
     * Returns {@code true} when a handler was invoked.
     */
    public boolean dispatch(String name, JSONObject payload) {
        if (name == null) return false;
        Handler handler;
        synchronized (lock) {
            // The lookup is locked but the call is not, so a handler can register or dispatch
            // without deadlocking, and it runs on the caller's thread.
            handler = handlers.get(name);
        }
        if (handler == null) return false;
        // The payload is passed on as given, null included.
        handler.handle(payload);
        return true;
    }
}
