/*
 * Callback from CustomDialog.createItems that receives the zero-based index of the chosen item.
 */
package com.privelix.davell.tools;

public interface DialogItemInter {
    public void callback(int position);
}
