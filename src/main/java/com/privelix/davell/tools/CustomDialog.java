/*
 * Builds and shows AlertDialogs for confirmations, plain hints, self-closing hints, custom views
 * and item lists. The user's choice comes back through DialogInter, DialogCustomInter or
 * DialogItemInter. Each create method makes a fresh builder from the stored context and shows the
 * dialog at once. The loading overlay goes through myHandler instead: createHLoading posts the
 * message that builds loadingDialog, and LoadingShow and LoadingHide post messages that act on it.
 * createHLoading must therefore be called first, and the handler runs the messages in the order
 * they were posted.
 */
package com.privelix.davell.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.privelix.davell.R;

public class CustomDialog {
    private Context context;
    private AlertDialog.Builder builder;
    Dialog loadingDialog;
    public CustomDialog(Context mContext) {
        this.context = mContext;

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the loading messages run on that thread, and that thread needs a Looper.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 builds the non-cancelable loading dialog on a transparent window.
                    // Calling createHLoading again replaces the dialog that messages 2 and 3 act
                    // on.
                    View view = LayoutInflater.from(context).inflate(R.layout.loading_ui, null);
                    loadingDialog = new Dialog(context);
                    loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setContentView(view);
                    break;
                case 2:
                    loadingDialog.show();
                    break;

                case 3:
                    loadingDialog.dismiss();
                    break;
            }
        }
    };


    public void createDialog(String title,String messages,DialogInter dialogInter){
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the Yes button calls back, and always with true; Cancel just closes the
                // dialog.
                dialogInter.callback(true);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    public void createHint(String title,String messages){
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setPositiveButton(context.getString(R.string.yes), null);
        builder.create().show();
    }
    /**
     * A hint that closes itself after the given seconds.
     */
    public void createCountdown(String title,String messages,int seconds){
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messages);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Multiplying by 1000L keeps the delay in long arithmetic, so 3 seconds becomes 3000 ms.
        new Handler().postDelayed(dialog::dismiss, seconds * 1000L);
    }
    public void createCustomUI(String title,String messages,View view,DialogCustomInter dialogCustomInter){
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messages);
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Hands back the same view that was set into the dialog, so the caller can read
                // its inputs after Yes.
                dialogCustomInter.callback(view);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setView(view);
        builder.create().show();
    }

    public void createItems(String title,String messages,String[] strings,DialogItemInter dialogItemInter){
        builder = new AlertDialog.Builder(context);
        // A dialog's message takes the place of its list, so a message goes under the title.
        builder.setTitle(messages == null ? title : title + "\n" + messages);
        builder.setItems(strings,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Receives the zero-based index of the tapped entry in strings.
                dialogItemInter.callback(i);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    public  void createHLoading(){
        myHandler.sendEmptyMessage(1);
    }
    //显示Dialog
    public void LoadingShow(){
        myHandler.sendEmptyMessage(2);
    }
    //关闭dialog
    public void LoadingHide(){
        myHandler.sendEmptyMessage(3);
    }
}
