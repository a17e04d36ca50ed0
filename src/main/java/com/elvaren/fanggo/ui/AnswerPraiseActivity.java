/*
 * Lets the user rate the person who answered a question with one to five stars and a text comment.
 * onCreate reads the question id and answerer token from the intent and wires the widgets. It then
 * starts ProcessSolverDetail, which fetches the answerer's details; on success updateSolverView
 * fills the header, and on failure the screen closes. Star taps set m_Score and redraw the stars,
 * while a TextWatcher keeps a live length counter. Submit checks the score and length, then runs
 * ProcessEvaluate, which posts the rating and returns RESULT_OK with a "change" extra.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.EvaluateParam;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 评价专家
 */
public class AnswerPraiseActivity extends FragmentBaseActivity implements View.OnClickListener,AsyncImage.OnAsyncListener,View.OnTouchListener{
	
	private CircleImageView m_Icon;
	private TextView m_TvName;
	private TextView m_TvTitle;
	private TextView m_TvInfo;
	private TextView m_TvLevel;
	private TextView m_TvSubmit;
	private TextView m_TvInputLimit;
	
	private ClearEditText m_EdtContent;
	
	/**
	 * Every child of this group must be an ImageView star, because both initPageWidget and
	 * updateScore cast each child without checking.
	 */
	ViewGroup m_Chmarks;

	/**
	 * Sent as the qid of the evaluation. m_AnswerToken, read from the "usertoken" extra, is only
	 * used to fetch the answerer's details.
	 */
	String m_QuesId;
	String m_AnswerToken ;
	AskService m_AskService;
	AnswererInfo m_Solver;
	/**
	 * Stays 0 until a star is tapped, and doSubmit refuses to submit below 1.
	 */
	int m_Score = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_comm_on_expert);
		initHeader("评价答主", true);
		m_AskService = m_DataSource.getService(AskService.class);
		m_QuesId = getIntent().getStringExtra("qid");
		m_AnswerToken = getIntent().getStringExtra("usertoken");
		initPageWidget();
		 
		new ProcessSolverDetail(this).execute();
	}
	
	private void initPageWidget(){
		getLayoutInflater();
		LayoutInflater.from(this);
		m_Res = getResources();
		m_Icon = (CircleImageView)findViewById(R.id.cimg_icon);
		m_TvName = (TextView)findViewById(R.id.tv_name);
		m_TvTitle = (TextView)findViewById(R.id.tv_title);
		m_TvInfo = (TextView)findViewById(R.id.tv_info);
		m_TvLevel = (TextView)findViewById(R.id.tv_good_commont_rate);
		m_TvSubmit = (TextView)findViewById(R.id.tv_submit);
		m_TvSubmit.setOnClickListener(this);
		
		m_EdtContent = (ClearEditText)findViewById(R.id.edt_content);
		m_EdtContent.addTextChangedListener(new EditChangedListener());
		m_EdtContent.setOnTouchListener(this);
		m_TvInputLimit = (TextView)findViewById(R.id.tv_limit);
		
		m_Chmarks = (LinearLayout)findViewById(R.id.v_scores);
		// Each star's tag is its 1-based position as a string, so the first child gets "1";
		// starClick parses it back to know how many stars to fill.
		for(int z=0;z<m_Chmarks.getChildCount();z++){
			ImageView star =  (ImageView) m_Chmarks.getChildAt(z);
			star.setTag(Misc.toString(z+1));
			star.setOnClickListener(starClick);
		}
		
	}
	
	private View.OnClickListener starClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
 
			int pos = Misc.toInt( (String) v.getTag(), 0) ;
			updateScore(m_Chmarks, pos) ;
			
			// Any value other than 1 to 4 falls through to the top label, the same one shown for
			// 5.
			if( 1 == pos ){
				m_TvLevel.setText("非常不满意");
			}else if( 2 == pos ){
				m_TvLevel.setText("不满意");
			}else if( 3 == pos  ){
				m_TvLevel.setText("满意");
			}else if( 4 == pos ){
				m_TvLevel.setText("很满意");
			} else{
				m_TvLevel.setText("非常满意");
			}			
			m_Score = pos;
			
		}
	
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v){
		if( v == m_TvSubmit ){
			doSubmit();
		}
	}

	@Override
	public Bitmap asyncImage(Object... params) {
		Bitmap bmp = null;
		String url = (String)params[0];
		try {
			// The MD5 of the URL keys both the image store and the memory cache, so
			// updateSolverView's getCache lookup finds this bitmap on a later visit.
			String key = Misc.md5Hash(url);
			URL img = new URL(url);
			// The download is written to the store first and then read back from it; on a bad URL
			// or I/O error the exception is printed and null is returned.
			m_DataSource.getImageFactory().save(key, img.openStream());
			bmp = m_DataSource.getImageFactory().load(key);
			if( bmp != null ){
				putCache(key, bmp);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bmp;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... params) {
		// Expects the target ImageView second in params, matching the m_Icon that updateSolverView
		// passes after the URL.
		ImageView icon = (ImageView)params[1];
		if(bitmap != null && icon != null ){
			icon.setImageBitmap(bitmap);
		}
		
	}
	
	private void updateScore(ViewGroup v,int num ){
	    	if(num<0){
	    		num=0;
	    	}
	    
	    	// Fills the first num stars and empties the rest; for num 3 with five stars, children
	    	// 0 to 2 are filled and 3 to 4 are empty.
	    	for(int i=0 ;i<v.getChildCount();i++){
	    		ImageView b = (ImageView) v.getChildAt(i);
	            if(i<num){
	            	b.setImageDrawable(m_Res.getDrawable(R.drawable.fc_star));
	            }else{
	            	b.setImageDrawable(m_Res.getDrawable(R.drawable.uc_star));
	            }
	    	
	    	}
	}
    
	class EditChangedListener implements TextWatcher {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void afterTextChanged(Editable s) {
			// 计算文本长度
			try {
				// Counts GBK bytes halved, so a Chinese character counts 1 and two ASCII letters
				// count 1; "你好ab" is 6 bytes and shows 3/800.
				int num = m_EdtContent.getText().toString().getBytes("GBK").length / 2;
				m_TvInputLimit.setText(num + "/800");
				
				// The counter turns red past 800 but does not block typing; doSubmit enforces the
				// limit.
				if (num > 800) {
					m_TvInputLimit.setTextColor(getResources().getColor( R.color.reward_red));
				} else {
					m_TvInputLimit.setTextColor(getResources().getColor(R.color.col_second));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	public void updateSolverView(){
		m_TvName.setText(m_Solver.getShowName());
		
		// Company is preferred over title; if both are empty the title view keeps its layout text.
		String title= m_Solver.company;
		if(Misc.isEmpty(title)){
			title = m_Solver.title;
		}
		if( !Misc.isEmpty(title) ){
			m_TvTitle.setText(title);
		}
		
		StringBuilder sb = new StringBuilder();
		
		int cnt = Misc.toInt(m_Solver.solve_count, 0);
		// Each part is added only when present, with ";" only between two parts; solve_count "12"
		// and expert "装修" give "已解决:12;擅长装修".
		if( cnt > 0 ){
			sb.append("已解决:");
			sb.append(m_Solver.solve_count);
		}
		
		if( !Misc.isEmpty(m_Solver.expert)){
			if( sb.length() > 0 ){ sb.append(";");}
			sb.append("擅长");
			sb.append(m_Solver.expert);
		}
		m_TvInfo.setText(sb.toString());
		
		String avatar = m_Solver.avatar;
		if( !Misc.isEmpty(avatar) ){
			String key = Misc.md5Hash(avatar);
			Bitmap bitmap = getCache(key);
			// On a cache miss the avatar is fetched in the background, and asyncImage and onloaded
			// put it into m_Icon.
			if( bitmap != null ){
				m_Icon.setImageBitmap(bitmap);
			}else{
				AsyncImage asyncImage = new AsyncImage(AnswerPraiseActivity.this,m_Solver.avatar,m_Icon);
				asyncImage.setListener(AnswerPraiseActivity.this);
				asyncImage.execute();
			}
		}
	}
	
	private void doSubmit(){
		// A score of 0 means no star has been tapped.
		if( m_Score < 1 ){
			showmsg("一颗小星星都不给我吗/(ㄒoㄒ)/~~");
			return ;
		}
		// This limit uses the same GBK half-byte count shown by the counter, falling back to the
		// character count if GBK is unavailable.
		int num = m_EdtContent.getText().length();
		try {
			num = m_EdtContent.getText().toString().getBytes("GBK").length / 2;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(num>800){
			showmsg("字数好像有点多!");
			return ;
		}
		new ProcessEvaluate(AnswerPraiseActivity.this).execute();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the comment box can scroll, the parent is told not to take the gesture, so
		// dragging scrolls the text rather than the page. Returning false leaves normal EditText
		// handling in place.
		if( v== m_EdtContent && canVerticalScroll(m_EdtContent) ){
			v.getParent().requestDisallowInterceptTouchEvent(true);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// 放开的时候解除父类的事件截获
				v.getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		return false;
	}
	
	/**验证是否可以上下滑动
	 */
	private boolean canVerticalScroll(EditText editText) {
		// 滚动的距离
		int scrollY = editText.getScrollY();
		// 控件内容的总高度
		int scrollRange = editText.getLayout().getHeight();
		// 控件实际显示的高度
		int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		// 控件内容总高度与实际显示高度的差值
		int scrollDifference = scrollRange - scrollExtent;
		
		// With content height 500 and visible height 300 the difference is 200, and scrollY 0
		// gives true. If the content is shorter than the box, the difference is negative and
		// scrollY 0 gives false.
		if(scrollDifference == 0) {
		return false;
		}
		
		return (scrollY > 0) || (scrollY < scrollDifference - 1);
	}

	/** 加载 */
	private class ProcessSolverDetail extends AbstractAsyncTask<String, Boolean> {
		private AnswererInfo detail = null;

		public ProcessSolverDetail(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... param) {
			detail = m_UserService.getAnswerInfo(m_AnswerToken);
			// A null answerer counts as failure, which closes the screen because there is no one
			// to rate.
			return detail!=null;
		}

		@Override
		protected void onSuccess() {
			m_Solver = detail;
			updateSolverView();
		}

		@Override
		protected void onFailure() {
			showmsg("专家信息跑火星去了~");
			AnswerPraiseActivity.this.finish();
		}
	}
	
	/**评价*/
	private class ProcessEvaluate extends AbstractAsyncTask<String, Boolean> {
		private ApiStatus result = null;
		EvaluateParam evaParams = new EvaluateParam();
		
		public ProcessEvaluate(Activity activity) {
			super(activity, "加载中...", true, true);
			// Score and comment are copied when the task is built, so edits made while the request
			// runs are not sent.
			evaParams.qid = m_QuesId;
			evaParams.quality_score = m_Score;
			evaParams.comment = m_EdtContent.getText().toString();
		}


		@Override
		protected Boolean doInBackground(String... param) {
			result = m_AskService.evaluateQuestion(evaParams);
			// Only a null response counts as a transport failure; a response that reports an error
			// is still handled in onSuccess, which shows its statusMsg.
			return result != null;
		}

		@Override
		protected void onSuccess() {
			if ( result.isSuccess() ) {
				showmsg("评价成功~");
				
				// The "change" extra in the RESULT_OK intent marks that a rating was saved, for
				// the screen that receives the result.
				Intent it = new Intent(AnswerPraiseActivity.this, MyQuesActivity.class);
				it.putExtra("change", true);
				setResults(Activity.RESULT_OK, it);
			} else {
				showmsg(result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("评价失败");
		}
	}

}
