/*
 * Holds the settings for one screen: identifiers, a URL, display and reload flags and a background
 * color string, all set once through the constructor. Most fields are final, but url, isEphemeral,
 * isRoot and rootId are public and mutable, so they can change after construction.
 */
package com.galvevio.ap1775567649.models;

public class AppressScreenModel {
    public final String id;
    public final String role;

    public String url;
    public final boolean isCapacitor;
    public final boolean reloadOnClick;
    public final boolean alwaysReload;
    public final String screenType;
    public final boolean pullToRefresh;
    public final boolean showBottomNav;
    public final String backgroundColorHex;
    public final boolean isDefault;
    public final boolean preload;
    public final boolean offline;
    /**
     * The constructor does not set isEphemeral, isRoot or rootId, so they start as false, false
     * and an empty string.
     */
    public boolean isEphemeral = false;
    public boolean isRoot = false;
    public String rootId = "";

    public AppressScreenModel(
            String id, String url, String role, boolean isCapacitor, boolean reloadOnClick, boolean alwaysReload,
            String screenType, boolean pullToRefresh, boolean showBottomNav, 
                              String backgroundColorHex, boolean isDefault, boolean preload, boolean offline) {
        this.id = id;
        this.url = url;
        // A null role becomes an empty string, so role is never null. The other string arguments
        // are stored as given, null included.
        this.role = role != null ? role : "";
        this.isCapacitor = isCapacitor;
        this.reloadOnClick = reloadOnClick;
        this.alwaysReload = alwaysReload;
        this.screenType = screenType;
        this.pullToRefresh = pullToRefresh;
        this.showBottomNav = showBottomNav;
        this.backgroundColorHex = backgroundColorHex;
        this.isDefault = isDefault;
        this.preload = preload;
        this.offline = offline;
    }
}
