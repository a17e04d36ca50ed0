/*
 * A confirm-and-cancel dialog wrapper that owns a platform Dialog rather than extending one, tied
 * to an Activity. The constructor inflates the layout, wires both buttons and shows the dialog at
 * once unless the activity is already destroyed, so setters called afterwards change a dialog that
 * is already visible. Clicks go to an optional listener and then close the dialog.
 */
package com.elvaren.base.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvaren.fanggo.R;

public class AlertInfoDialog implements View.OnClickListener {
	private Activity m_Activity;
	private TextView tv_Title,tv_Content,tv_Comfrim,tv_Cancel;
	private AlartDialogListener m_Listener;
	private Dialog m_dialog;
	
	public AlertInfoDialog(Activity activity) {
		m_Activity = activity;
		
		View view = LayoutInflater.from(m_Activity).inflate(R.layout.dialog_alert, null);
		
		m_dialog = new Dialog(m_Activity, R.style.AlertDialogStyle);
		m_dialog.setContentView(view);
		
		tv_Title = (TextView) m_dialog.findViewById(R.id.dialog_tv_title);
		tv_Content = (TextView) m_dialog.findViewById(R.id.dialog_tv_msg);
		tv_Comfrim = (TextView) m_dialog.findViewById(R.id.btn_confirm);
		tv_Cancel = (TextView) m_dialog.findViewById(R.id.btn_cancel);
		
		tv_Comfrim.setOnClickListener(this);
		tv_Cancel.setOnClickListener(this);

		// The owner activity is set before showing. A destroyed activity skips show, and isShowing
		// then reports false.
		m_dialog.setOwnerActivity(m_Activity);
		if (!m_Activity.isDestroyed()) {
			m_dialog.show();
		}
		
	}
	
	public void setTitle(String title){
		tv_Title.setText(title);
	}
	
	public void setContent(String content){
		if(tv_Content != null)
		tv_Content.setText(content);
	}
	
	public void setConfirmText(String text){
		if(tv_Comfrim != null)
		tv_Comfrim.setText(text);
	}
	
	public void setCancelText(String text){
		if(tv_Cancel != null)
		tv_Cancel.setText(text);
	}
	 public void setConfirmVisible(int visible){
		 if(tv_Comfrim!=null){
			 tv_Comfrim.setVisibility(visible);
		 }
	 }
	  public void setCancelVisible(int visible){
		 if(tv_Cancel!=null){
			 tv_Cancel.setVisibility(visible);
		 }
	 }

	public void setAlartDialogListener(AlartDialogListener listener){
		m_Listener = listener;
	}
	
	public void setCancelable(boolean flag){
		if(m_dialog != null)
		 m_dialog.setCancelable(flag);
	}
	
	public void setCanceledOnTouchOutside(boolean flag){
		if(m_dialog != null)
		m_dialog.setCanceledOnTouchOutside(flag);
	}

	
	public static interface AlartDialogListener{
		public void onComfirmClick();
		public void onCancelClick();
	}

	@Override
	public void onClick(View v) {
		// With no listener set, this early return means neither button closes the dialog.
		if(m_Listener == null)
			return;
		
		// The listener runs before dismissDialog, while the dialog is still showing.
		if(v == tv_Comfrim){
			m_Listener.onComfirmClick();
		}
		else if(v == tv_Cancel){
			m_Listener.onCancelClick();
		}
		dismissDialog();
	}
	
	/**
	 * onClick calls this after each handled click, and callers can call it to close the dialog
	 * themselves.
	 */
	public void dismissDialog(){
		if(m_dialog!=null){
			m_dialog.dismiss();
			m_dialog.cancel();
		}
	}
	public boolean isShowing(){
		return m_dialog!=null?m_dialog.isShowing():false;
	}
	
}
