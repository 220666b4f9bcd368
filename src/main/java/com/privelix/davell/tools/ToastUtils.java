/*
 * Shows short toasts through one shared static Toast, created on the first call with that call's
 * context. Later calls only replace its text and show it again, so new messages replace the
 * current one instead of queuing.
 */
package com.privelix.davell.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;

    /**
     * 防止Toast弹窗的时间过长
     * @param context
     * @param content
     */
    public static void showToast(Context context, String content) {
        if (toast == null) {
            toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.show();
    }
}
