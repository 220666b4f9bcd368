/*
 * Callback from CustomDialog.createDialog, called with true when Yes is pressed.
 */
package com.privelix.davell.tools;

public  interface DialogInter {
    public void callback(boolean TrueOrFalse);
}
