/*
 * Shows a small, transparent, undimmed wait dialog that a touch outside cannot dismiss, and hides
 * it again on close. Each show call builds a new dialog and replaces the stored one, so close
 * cancels only the most recent one. Calling close before any show throws a NullPointerException,
 * because the dialog field is still null.
 */
package com.privelix.davell.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.privelix.davell.R;
import com.privelix.davell.tools.DavellUtils;

public class WaitView {
	AlertDialog.Builder _builder = null;
	Context _context=null;
	AlertDialog _dialog;
	public WaitView(Context context){
		_context = context;
	}
	
	public void show(){
		_builder = new AlertDialog.Builder(_context);
		View layout = LayoutInflater.from(_context).inflate(R.layout.wait_layout, null);
		layout.bringToFront();
		_builder.setView(layout);
		_dialog = _builder.create();
		_dialog.setCanceledOnTouchOutside(false);
		_dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		_dialog.getWindow().setDimAmount(0.0F);
		_dialog.show();
		 // Width and height both come from the same 180 value, which makes the box square, and
		 // they are applied only after the dialog is shown.
		 WindowManager.LayoutParams parama=_dialog.getWindow().getAttributes();
		 parama.height=DavellUtils.dip2px(_context, 180.0F);
		 parama.width=DavellUtils.dip2px(_context, 180.0F);
		 _dialog.getWindow().setAttributes(parama);
	}
	
	public void close(){
		_dialog.cancel();
	}

}
