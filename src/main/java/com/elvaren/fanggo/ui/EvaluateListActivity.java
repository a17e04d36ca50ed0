/*
 * Shows one answerer's profile (avatar, name, title, solved count, specialty, quality and speed
 * scores) above a paged list of evaluations. onCreate requires the "solvertoken" extra, then
 * ProcessSolverDetail fetches the AnswererInfo; on success it fills the header through
 * updatePageView and starts the first ProcessEvaluateList. Later pages are requested from the
 * scroll view's touch listener once the view is at the bottom, guarded by m_LoadingEvaluate.
 * updateEvaluateView appends those pages into m_EvaluatePage. Avatars come from the activity cache
 * keyed by the MD5 of the URL, or are fetched through AsyncImage, which calls back asyncImage to
 * download and onloaded to cache and show the bitmap.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyRatingBar;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.EvaluatePage;
import com.elvaren.fanggo.model.ask.vo.QuesEvInfo;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 描述：答主评价列表
 */
public class EvaluateListActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener {
	private LayoutInflater m_Inflater;
	
	DisplayMetrics m_Metrics;
	
	CircleImageView m_CImgIcon;
	TextView m_TvName; // 名字
	TextView m_TvSolverTitle; // 职位和职称
	TextView m_TvInfo; 
	
	TextView m_TvQuality; // 质量
	MyRatingBar m_RateQuality; // 评分
	
	TextView m_TvSpeed; // 时间
	MyRatingBar m_RateSpeed; // 评分
	
	ViewGroup m_EvaluateView; // 评价列表
	
	ViewGroup m_ScoreView;
	TextView m_TvNoRes;
	TextView m_TvScoreQuality;
	TextView m_TvScoreSpeed;
	ScrollView m_ScrollView;
	
	// 工具
	AskService m_AskService;

	// 参数
	String m_SolverToken; // 答主标识 
	AnswererInfo m_Solver; // 专家信息
	EvaluatePage m_EvaluatePage; // 评价
	/**
	 * Set before a follow-up page load starts and cleared in onFinish or onCancel, so repeated
	 * ACTION_MOVE events at the bottom do not start overlapping requests.
	 */
	boolean m_LoadingEvaluate; // 评价加载中
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_Res = this.getResources();
		this.setContentView(R.layout.page_evaluate_list);
		
		m_AskService = m_DataSource.getService(AskService.class);
		
		initHead();
		initPageWidget();
		
		m_Metrics = m_Res.getDisplayMetrics();
		
		m_SolverToken = getIntent().getStringExtra("solvertoken");
		// Without a token the page shows a message and finishes; the return keeps the detail task
		// from starting.
		if(Misc.isEmpty(m_SolverToken)){
			this.showmsg("缺少id");
			this.finish();
			return;
		}
		
		new ProcessSolverDetail(this).execute();
	}
	
	protected void initHead()
	{
		initHeader("答主评价", true);
	}
	
	private void initPageWidget(){
		m_Inflater = getLayoutInflater();
		m_CImgIcon = (CircleImageView)findViewById(R.id.img_solver_icon);
		
		m_TvName = (TextView)findViewById(R.id.txt_name);
		m_TvSolverTitle = (TextView)findViewById(R.id.txt_exp_title);
		m_TvInfo = (TextView)findViewById(R.id.txt_good_at);
		
		m_EvaluateView = (ViewGroup)findViewById(R.id.evaluate_list);
		
		m_RateQuality = (MyRatingBar)findViewById(R.id.rate_quality);
		m_RateSpeed   = (MyRatingBar)findViewById(R.id.rate_speed);
		m_ScoreView   = (ViewGroup)findViewById(R.id.lv_score);
		
		m_TvNoRes = (TextView)findViewById(R.id.tv_no_res);
		
		m_TvQuality = (TextView)findViewById(R.id.tv_quality);
		m_TvQuality.setOnClickListener(this);
		m_TvSpeed = (TextView)findViewById(R.id.tv_speed);
		m_TvSpeed.setOnClickListener(this);
		m_TvScoreQuality = (TextView)findViewById(R.id.tv_score_quality);
		m_TvScoreSpeed = (TextView)findViewById(R.id.tv_score_speed);
		
		m_ScrollView = (ScrollView)findViewById(R.id.slv_main);
		m_ScrollView.setOnTouchListener(new TouchListenerImpl());
	}
	
	class TouchListenerImpl implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Bottom detection: the scroll offset plus the visible height equals the content
			// height, e.g. 1200 + 800 == 2000; it is an exact comparison, so only the exact bottom
			// triggers it.
			int scrollY = v.getScrollY();
			int height = v.getHeight();
			int scrollViewMeasuredHeight = m_ScrollView.getChildAt(0).getMeasuredHeight();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (scrollY + height == scrollViewMeasuredHeight) {
					// 滑动到底部了
					if(!m_LoadingEvaluate && m_EvaluatePage!=null && m_EvaluatePage.hasRecords() 
							&& m_EvaluatePage.totalCount>m_EvaluatePage.records.size()){
						// Reached only when no load is running, a first page is held, and
						// totalCount exceeds the records held, e.g. 25 total with 20 loaded.
						m_LoadingEvaluate = true;
						new ProcessEvaluateList(EvaluateListActivity.this).execute();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
	
			// Returning false leaves the event to the ScrollView, so scrolling still works.
			return false;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onClick(View v) {
		if(m_TvQuality==v){
			new AlertDialogSingle(this, "",
					"此项为答主作答质量统计，由提问者评定整理而成!").show();
		}
		else if(m_TvSpeed==v){
			new AlertDialogSingle(this, "",
					"此项为系统自动评定!").show();
		}
	}
	
	private class ProcessSolverDetail extends AbstractAsyncTask<String, Boolean>{
		private AnswererInfo detail = null;
		
		public ProcessSolverDetail(Activity act) {
			super(act, "加载中...", true, true);			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			detail = m_UserService.getAnswerInfo(m_SolverToken);
			
			return detail != null;
		}
		
		@Override
		protected void onSuccess() {
			m_Solver = detail;
			updatePageView();
			
			// Evaluations load only after the detail succeeds, because ProcessEvaluateList reads
			// m_Solver.user_token.
			new ProcessEvaluateList(EvaluateListActivity.this).execute();
		}
		
		@Override
		protected void onFailure() {
			EvaluateListActivity.this.showmsg("专家信息跑火星去了~");
			EvaluateListActivity.this.finish();
		}
	}
	
	public void updatePageView()
	{
		// The cache key is the MD5 of the avatar URL, the same key onloaded uses when it stores a
		// downloaded bitmap.
		Bitmap cache = this.getCache(Misc.md5Hash(m_Solver.avatar));
		if (cache != null) {
			m_CImgIcon.setImageBitmap(cache);
		} else {
			AsyncImage task = new AsyncImage(EvaluateListActivity.this, m_Solver.avatar, m_CImgIcon);
			// 设置监听
			task.setListener(EvaluateListActivity.this);
			task.execute();
		}
		
		m_TvName.setText(m_Solver.getShowName());
		// Company is preferred as the title, with job as the fallback when company is empty.
		String title = m_Solver.company;
		if(Misc.isEmpty(title)) title = m_Solver.job;
			m_TvSolverTitle.setText(Misc.toString(title));
		// Builds the info line, e.g. solve_count "12" and expert "税务" give "已解答：12; 擅长：税务"; the
		// count part appears only when it converts to a value above zero.
		StringBuilder sb = new StringBuilder();
		if(Misc.toInt(m_Solver.solve_count, 0)>0){
			sb.append("已解答：");
			sb.append(m_Solver.solve_count);
		}
		if(!Misc.isEmpty(m_Solver.expert))
		{
			if(sb.length()>0) sb.append("; ");
			sb.append("擅长：");
			sb.append(m_Solver.expert);
		}
		m_TvInfo.setText(sb.toString());
		
		// The stars default to 5 when the score is empty, while the label beside them shows the
		// raw score string.
		double quality_score = 5;
		if(!Misc.isEmpty(m_Solver.quality_score))
			quality_score = Misc.toDouble(m_Solver.quality_score, 5);
		m_RateQuality.setStarMark((float)quality_score);
		m_TvScoreQuality.setText(m_Solver.quality_score+"分");
		
		double speed_score = 5;
		if(!Misc.isEmpty(m_Solver.speed_score))
			speed_score  = Misc.toDouble(m_Solver.speed_score, 5);
		m_RateSpeed.setStarMark((float)speed_score);
		m_TvScoreSpeed.setText(m_Solver.speed_score+"分");
	}
	
	private class ProcessEvaluateList extends AbstractAsyncTask<String, Boolean>{
		private EvaluatePage evaluatePage = null;
		
        public ProcessEvaluateList(Activity act) {
            super(act, "加载中...", true, true);
        }

		@Override
		protected void onCancel() {
			m_LoadingEvaluate = false;
			super.onCancel();
		}

        @Override
        protected Boolean doInBackground(String... args) {
        	// Page 1 on the first load, otherwise one past the last page held, e.g. after page 2
        	// it requests page 3.
        	int currPage = 1;
        	if(m_EvaluatePage!=null && m_EvaluatePage.hasRecords())
        		currPage = m_EvaluatePage.currPage+1;
        	evaluatePage = m_AskService.getEvaluatePage(m_Solver.user_token, currPage);
        	
            return evaluatePage != null;
        }
        
		@Override
		protected void onSuccess() {
			// Append mode is chosen by whether a first page is already stored; m_EvaluatePage is
			// only assigned in the non-append branch of updateEvaluateView.
			boolean b = m_EvaluatePage!=null;
			updateEvaluateView(evaluatePage, b);
		}
		
		@Override
		protected void onFailure() {
			// On failure of the first load this shows the no-results state; in append mode the
			// null page makes updateEvaluateView return without changes.
			updateEvaluateView(null, m_EvaluatePage!=null);
		}

		@Override
		protected void onFinish() {
			m_LoadingEvaluate = false;
		}
    }
	
	public void updateEvaluateView(EvaluatePage evaluatePage, boolean isAppend){
		// Appending merges the new records into m_EvaluatePage and advances its currPage; the rows
		// already shown stay, and only the new page's records are inflated below.
		if(isAppend){ // 分页
			if(evaluatePage==null || !evaluatePage.hasRecords())
				return;
			m_EvaluatePage.addRecords(evaluatePage.records);
			m_EvaluatePage.currPage = evaluatePage.currPage;
		}
		else{ // 初始化
			// An empty or failed first page hides the list and scores and shows the no-results
			// text instead.
			if(evaluatePage==null || !evaluatePage.hasRecords()){
				m_EvaluateView.setVisibility(View.GONE);
				m_ScoreView.setVisibility(View.GONE);
				m_TvNoRes.setVisibility(View.VISIBLE);
				return;
			}
			
			m_EvaluatePage = evaluatePage;
			// Clears any rows before the first page is drawn, so the list holds only this page.
			m_EvaluateView.removeAllViews();
		}
		m_EvaluateView.setVisibility(View.VISIBLE);
		m_ScoreView.setVisibility(View.VISIBLE);
		m_TvNoRes.setVisibility(View.GONE);
		
		// In append mode evaluatePage holds only the newly fetched records, so each loaded record
		// is inflated once.
		for (QuesEvInfo evaluate : evaluatePage.records) {
			View evaluateView = m_Inflater.inflate(R.layout.item_answerer_commnet, null);
			CircleImageView cIcon = (CircleImageView)evaluateView.findViewById(R.id.cimg_icon);
			TextView tvName = (TextView)evaluateView.findViewById(R.id.tv_name);
			TextView tvTime = (TextView)evaluateView.findViewById(R.id.tv_time);
			TextView tvComment = (TextView)evaluateView.findViewById(R.id.tv_comment);
			MyRatingBar rateQuality = (MyRatingBar)evaluateView.findViewById(R.id.rate_quality);
			
			Bitmap cache = this.getCache(Misc.md5Hash(evaluate.avatar));
			if (cache != null) {
				cIcon.setImageBitmap(cache);
			} else {
				AsyncImage task = new AsyncImage(EvaluateListActivity.this, evaluate.avatar, cIcon);
				// 设置监听
				task.setListener(EvaluateListActivity.this);
				task.execute();
			}
			
			// Each row's rating falls back to 5 stars when its score does not convert.
			rateQuality.setStarMark((float)Misc.toDouble(evaluate.quality_score, 5));
			tvName.setText(evaluate.nickname);
			tvTime.setText(evaluate.create_time);
			tvComment.setText(evaluate.comment);
			
			m_EvaluateView.addView(evaluateView);
		}
	}
	
	@Override
	public Bitmap asyncImage(Object... params) {
		try {
			// params[0] is the image URL; the stream is closed in finally, and a non-String
			// parameter, a bad URL or an IO error all yield null.
			Object p0 = params[0];
			if (p0 instanceof String) {
				String imgUrl = (String) p0;
				URL url = new URL(imgUrl);
				InputStream in = url.openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... params) {
		// params[1] is the target ImageView; a null bitmap leaves it unchanged and caches nothing.
		ImageView v = (ImageView)params[1];
		Object p0 = params[0];
		if (p0 instanceof String) {
			String imgUrl = (String) p0;
			String cacheKey = Misc.md5Hash(imgUrl);
			if (bitmap != null) {
				putCache(cacheKey, bitmap);
				v.setImageBitmap(bitmap);
			}
		}
	}
}
