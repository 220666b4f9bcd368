/*
 * Receives the index of the tab a user tapped in SyncHorizontalScrollView.
 */
package com.privelix.davell.view;

public interface OnCallbackInterface {

    void callRefresh(int index);
}
