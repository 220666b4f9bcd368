/*
 * Callback that receives the custom view from CustomDialog.createCustomUI when Yes is pressed.
 */
package com.privelix.davell.tools;

import android.view.View;

public interface DialogCustomInter {
    public void callback(View view);
}
