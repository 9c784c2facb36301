/*
 * Lets callers check for, open, close and query a right drawer and set its fragment.
 */
package com.tordefen.mobile.appframework.ui;

import androidx.fragment.app.Fragment;

public interface DrawerLayoutManager {

    boolean hasRightDrawer();

    void closeRightDrawer();

    void openRightDrawer();

    public boolean isRightDrawerOpened();

    void setRightDrawerContent(Fragment frag);

}
