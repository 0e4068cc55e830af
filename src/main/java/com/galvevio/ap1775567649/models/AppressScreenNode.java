/*
 * Groups one screen's model, view and controller into a single object, with a public needsReload
 * flag that starts false; nothing in this class changes it.
 */
package com.galvevio.ap1775567649.models;

import com.galvevio.ap1775567649.controllers.AppressScreenController;
import com.galvevio.ap1775567649.views.AppressScreenView;

public class AppressScreenNode {
    public final AppressScreenModel model;
    public final AppressScreenView view;
    public final AppressScreenController controller;
    public boolean needsReload = false;

    public AppressScreenNode(AppressScreenModel model, AppressScreenView view, AppressScreenController controller) {
        this.model = model;
        this.view = view;
        this.controller = controller;
    }
}
