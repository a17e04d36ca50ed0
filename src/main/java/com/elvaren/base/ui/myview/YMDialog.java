package com.elvaren.base.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.R;

/**
 * YMDialog provides two types of dialog:
 * <br/>
 * listview,TextView and buttons
 */
public class YMDialog extends Dialog {
	
	private Button	 		m_BtnEnter,m_BtnCancel;
	private View 			m_VButton,m_Vtitle;
	private TextView 		m_TvTitle,m_TvContent;
	private Dialog		 	m_Dialog;
	private ListView 		m_Lvlist;
	@SuppressWarnings("unused")
	private Activity 		m_Activity;		

	/**
	 * The context must be an Activity, or the cast throws.
	 */
	public YMDialog(Context context) {
		super(context);
		m_Activity = (Activity) context;
		// All content lives in this inner dialog. The create methods return it, and that is the
		// dialog to show, not this one.
		m_Dialog = new Dialog(context, R.style.theme_list_dialog);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog);
		m_VButton = m_Dialog.findViewById(R.id.v_buttons);
		m_Vtitle = m_Dialog.findViewById(R.id.v_title);
		m_TvTitle = (TextView) m_Dialog.findViewById(R.id.tv_title);
		m_BtnEnter = (Button) m_Dialog.findViewById(R.id.btn_enter);
		m_BtnCancel = (Button) m_Dialog.findViewById(R.id.btn_cancel);
	}

	/**
	 * set list view Dialog style
	 * @param title the title text, or null to leave the title bar untouched
	 * @param enterEnable the enter button visible state
	 * @param cancleEnable the cancle button visible state
	 */
	public Dialog createListDialog(String title,boolean enterEnable,boolean cancleEnable) {
		//title
		if ( title != null ) {
			// With a null title, the title bar keeps whatever visibility the layout gives it.
			showView(m_Vtitle);
			setTitleText(title);
		}
		//list 
		m_Lvlist = (ListView) m_Dialog.findViewById(R.id.lv_list);
		showView(m_Lvlist);
		//buttons
		m_VButton.setVisibility(viewstate(enterEnable || cancleEnable));
		m_BtnEnter.setVisibility(viewstate(enterEnable));
		m_BtnCancel.setVisibility(viewstate(cancleEnable));
		m_Dialog.setCanceledOnTouchOutside(true);
		
		return m_Dialog;
	}

	
	/**
	 * set content show with TextView Dialog style
	 * @param title the title text, or null to leave the title bar untouched
	 * @param enterEnable the enter button visible state
	 * @param cancleEnable the cancle button visible state
	 * @param content string content of text 
	 */
	public Dialog createContentDialog(String title,boolean enterEnable,boolean cancleEnable,Object content) {
		//title
		if ( title != null ) {
			showView(m_Vtitle);
			setTitleText(title);
		}
		//content
		m_TvContent = (TextView) m_Dialog.findViewById(R.id.tv_content);
		showView(m_TvContent);
		// Content of any other type leaves the text unchanged.
		if ( content instanceof String ) {
			m_TvContent.setText(String.valueOf(content));
		} else if ( content instanceof Integer ) {
			// An int passed to setText is taken as a string resource id, not shown as a number.
			m_TvContent.setText(Misc.toInt(Misc.toString(content)));
		} else if  ( content instanceof SpannableStringBuilder ) {
			m_TvContent.setText((SpannableStringBuilder) content);
		}
		// Lets long text scroll inside the view. The scrollbar stays visible.
		m_TvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		m_TvContent.setScrollbarFadingEnabled(false);
		//buttons
		m_VButton.setVisibility(viewstate(enterEnable || cancleEnable));
		m_BtnEnter.setVisibility(viewstate(enterEnable));
		m_BtnCancel.setVisibility(viewstate(cancleEnable));

		return m_Dialog;
	}

	/**
	 * set the title text of Dialog
	 * @param text text of title
	 */
	public Dialog setTitleText(String text) {
		m_TvTitle.setText(text);
		return m_Dialog;
	}

	/**
	 * set the content text of Dialog
	 * @param text text of content
	 */
	public Dialog setContentText(String text) {
		// m_TvContent is null until createContentDialog has run.
		m_TvContent.setText(text);
		return m_Dialog;
	}
	
	private void showView(View... vs) {
		for ( int i = 0; i < vs.length; i++ ) {
			vs[i].setVisibility(View.VISIBLE);
		}
	}
	
	public Button getEnterButton() {
		return m_BtnEnter;
	}
	
	public Button getCancelButton() {
		return m_BtnCancel;
	}
	
	public ListView getListView() {
		// This is null until createListDialog has run.
		return m_Lvlist;
	}
	
	public void setListHeight(int height) {
		
		// Does nothing before createListDialog.
		if ( m_Lvlist == null ) return;
		
		ViewGroup.LayoutParams l = m_Lvlist.getLayoutParams();
		l.height = height;
	}
	
	private int viewstate(boolean e) {
		return e ? View.VISIBLE : View.GONE;
	}
}
