/*
 * Holds one drawer entry. The title, the two views and the flags are fixed in the constructor. The
 * extras, the sub-items and the customer-portal flag can be set afterwards.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;
import android.view.View;

/** An entry of the navigation drawer: the module it opens, its title and icon, extras for the module's activity. */
public class MenuItem {

    private final String moduleName;
    private final String title;
    private final View icon;
    private final View accessory;
    private final boolean enabled;
    private final boolean visible;
    private final int level;
    /**
     * Null until setExtras is called. getExtras hands back the same Bundle, so changes the caller
     * makes to it show in the item.
     */
    private Bundle extras;
    /**
     * Null until setSubMenuItems is called; the array is stored as given.
     */
    private MenuItem[] subMenuItems;
    /**
     * False until setCustomerPortal is called, and read back through getcustomerPortal.
     */
    private boolean customerPortal;

    public MenuItem(String moduleName, String title, View icon, View accessory, boolean enabled, boolean visible, int level) {
        this.moduleName = moduleName;
        this.title = title;
        this.icon = icon;
        this.accessory = accessory;
        this.enabled = enabled;
        this.visible = visible;
        this.level = level;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getTitle() {
        return title;
    }

    public View getIcon() {
        return icon;
    }

    public View getAccessory() {
        return accessory;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setSubMenuItems(MenuItem[] subMenuItems) {
        this.subMenuItems = subMenuItems;
    }

    public boolean getcustomerPortal() {
        return customerPortal;
    }

    public void setCustomerPortal(boolean customerPortal) {
        this.customerPortal = customerPortal;
    }
}
