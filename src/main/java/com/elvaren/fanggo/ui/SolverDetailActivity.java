/*
 * Shows one answerer's profile page. onCreate reads the "solvertoken" extra and starts
 * ProcessSolverDetail, which loads the answerer into m_Solver. Its success calls updatePageView to
 * fill the header, ask bar, counters and ratings, and then starts ProcessSolverQues for the first
 * page of questions. Later pages are requested from the scroll view's touch listener when the user
 * drags to the bottom, with m_QuesLoading stopping overlapping requests. The follow, ask and
 * evaluation clicks all read m_Solver. The avatar comes from the shared bitmap cache keyed by the
 * md5 of its URL; otherwise AsyncImage downloads it through asyncImage, and onloaded stores it
 * back.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.MyRatingBar;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SolverDetailActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener {

	AskService m_AskService;
	/**
	 * Holds the questions loaded so far. The first non-empty load replaces it, and each later
	 * page's datas are appended. Its size is compared with totalCount to decide whether more pages
	 * remain.
	 */
	QuesInfoPage m_QuesPage;
	/**
	 * Set just before a paging task starts and cleared in that task's onFinish or onCancel, so the
	 * touch listener cannot queue a second page load while one is running.
	 */
	boolean m_QuesLoading;

	ScrollView m_ScrollView;

	CircleImageView m_CImgIcon;
	TextView m_TvName;
	TextView m_TvFollow;
	TextView m_TvExpertTitle;

	TextView m_NavBtnRight;

	TextView m_TvAsk;
	TextView m_TvGoodat;

	TextView m_TvAnswerCount;
	TextView m_TvFansCount;
	TextView m_TvZanCount;
	TextView m_TvWatchCount;

	ViewGroup m_QuesView;

	TextView m_TvEvlCount;

	MyRatingBar m_RateQuality;
	MyRatingBar m_RateSpeed;

	/**
	 * onCreate finishes the page when this is empty, so the background tasks run only with a
	 * token.
	 */
	String m_SolverToken; // 需要id
	DisplayMetrics m_Metrics;
	private LayoutInflater m_Inflater;

	/**
	 * Stays null until ProcessSolverDetail succeeds. The click handlers and ProcessSolverQues
	 * dereference it.
	 */
	AnswererInfo m_Solver;

	/**
	 * The bottom ask bar, hidden when the answerer is the viewer.
	 */
	View m_LvAsk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Res = getResources();
		setContentView(R.layout.page_solver_detail);
		m_AskService = m_DataSource.getService(AskService.class);

		initHead();
		initPageWidget();

		m_Metrics = m_Res.getDisplayMetrics();

		m_SolverToken = this.getIntent().getStringExtra("solvertoken");
		// Returns before the load task is created, so a missing token never reaches the service.
		if (Misc.isEmpty(m_SolverToken)) {
			showmsg("缺少id");
			this.finish();
			return;
		}

		// Only the success of this detail load chains the first question load, because that
		// request needs m_Solver.user_token.
		new ProcessSolverDetail(SolverDetailActivity.this).execute();
	}

	protected void initHead() {
		initHeader("关于专家", true);
		m_NavBtnRight = (TextView) findViewById(R.id.v_headRight);
		m_NavBtnRight.setCompoundDrawables(null, null, m_Res.getDrawable(R.drawable.detail_icon_share), null);
	}

	private void initPageWidget() {

		m_Inflater = this.getLayoutInflater();

		m_CImgIcon = (CircleImageView) findViewById(R.id.img_solver_icon);

		m_TvAsk = (TextView) findViewById(R.id.tv_ask);
		m_TvAsk.setOnClickListener(this);

		m_TvName = (TextView) findViewById(R.id.txt_name);
		m_TvExpertTitle = (TextView) findViewById(R.id.txt_exp_title);
		m_TvFollow = (TextView) findViewById(R.id.txt_btn_follow);
		m_TvFollow.setOnClickListener(this);
		m_TvAnswerCount = (TextView) findViewById(R.id.tv_answer_count);
		m_TvZanCount = (TextView) findViewById(R.id.tv_zan_count);
		m_TvWatchCount = (TextView) findViewById(R.id.tv_watch_count);
		m_TvFansCount = (TextView) findViewById(R.id.tv_fans_count);

		m_TvGoodat = (TextView) findViewById(R.id.txt_good_at);

		m_QuesView = (ViewGroup) findViewById(R.id.ques_list);

		m_LvAsk = (ViewGroup) findViewById(R.id.lv_ask);
		m_TvEvlCount = (TextView) findViewById(R.id.tv_ev_count);
		findViewById(R.id.lv_evaluate).setOnClickListener(this);

		m_RateQuality = (MyRatingBar) findViewById(R.id.rate_quality);
		m_RateSpeed = (MyRatingBar) findViewById(R.id.rate_speed);

		m_ScrollView = (ScrollView) findViewById(R.id.slv_main);
		// Pages on move events: the view is treated as scrolled to the bottom when scrollY plus
		// its height equals the content child's measured height. Example: content 2000px, view
		// 800px, scrollY 1200 gives 2000, so a page may be requested.
		m_ScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						//判断滚动条是否已经滑动到底
						if ((v.getScrollY() + v.getHeight()) == m_ScrollView.getChildAt(0).getMeasuredHeight()) {
							// Needs a non-empty first page and totalCount above the loaded count.
							// With 25 total and 20 loaded, another page is requested; with 20 of
							// 20, none is.
							if (!m_QuesLoading && m_QuesPage != null && !m_QuesPage.isEmpty() && m_QuesPage.totalCount > m_QuesPage.datas.size()) {
								m_QuesLoading = true;
								new ProcessSolverQues(SolverDetailActivity.this).execute();
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						break;

					default:
						break;
				}

				// Returning false leaves the event unconsumed, so the ScrollView still scrolls.
				return false;
			}
		});
	}

	public void initData() {

	}

	@Override
	public void onClick(View v) {
		// Following requires login. ProcessExpertFollow then toggles the current is_follow state.
		if (v.getId() == R.id.txt_btn_follow) {
			if (!this.hasLogin()) {
				this.goToLogin(REQUEST_LOGIN);
				return;
			}

			new ProcessExpertFollow(SolverDetailActivity.this).execute();
		} else if (v == m_TvAsk) {
			if (!this.hasLogin()) {
				this.goToLoginWithCode(REQUEST_LOGIN);
				return;
			}
			// An is_mine value of 1 means the answerer is the viewer, who is told they cannot ask
			// themselves.
			if (1 == m_Solver.is_mine) {
				showmsg("不能向自己提问哦！");
				return;
			}
			// 账号冻结中
			if (2 == m_Solver.account_status) {
				return;
			}
			Intent it = new Intent(this, AskOnlineActivity.class);
			it.putExtra("solvertoken", m_Solver.user_token);
			this.startActivity(it);
		} else if (v.getId() == R.id.lv_evaluate) {
			Intent it = new Intent(this, EvaluateListActivity.class);
			it.putExtra("solvertoken", m_Solver.user_token);
			this.startActivity(it);
		}

	}

	/**
	 * 加载界面内容
	 */
	public void updatePageView() {

		// 头像
		Bitmap bmp = getCache(Misc.md5Hash(m_Solver.avatar));
		// Uses the same md5-of-URL key that onloaded stores under, so an avatar downloaded earlier
		// shows without a network fetch.
		if (bmp != null) {
			m_CImgIcon.setImageBitmap(bmp);
		} else {
			AsyncImage async = new AsyncImage(this, m_Solver.avatar, m_CImgIcon);
			async.setListener(this);
			async.execute();
		}
		// 账号冻结中
		if (2 == m_Solver.account_status) {
			m_TvAsk.setText("冻结中，暂时无法向该答主咨询");
			m_TvAsk.setTextColor(m_Res.getColor(R.color.col_second));
			m_TvAsk.setBackground(m_Res.getDrawable(R.color.color_bg));
		} else {
			String askPrice = "";
			if (m_Solver.discount > 0) {
				// The discount is divided by 10 before formatting. Example: discount 85 passes 8.5
				// to formatFee, followed by the discount label and the formatted ask_price in
				// brackets. A discount of 0 or less falls back to the plain price label.
				askPrice = PageHelp.formatFee(m_Solver.discount / 10.0) + "折提问(￥" + PageHelp.formatStringFee(m_Solver.ask_price) + ")";
			} else {
				askPrice = "￥" + PageHelp.formatStringFee(m_Solver.ask_price) + "提问";
			}
			m_TvAsk.setText(askPrice);
			m_TvAsk.setTextColor(m_Res.getColor(R.color.white));
			m_TvAsk.setBackground(m_Res.getDrawable(R.color.main_color));
		}

		// 姓名
		m_TvName.setText(m_Solver.getShowName());
		// 头衔
		StringBuilder sbuild = new StringBuilder();
		// The title line carries only the company plus a trailing space, and only when the company
		// is non-empty and isShowCompany allows it. Otherwise the text is set to empty.
		if (!Misc.isEmpty(m_Solver.company) && m_Solver.isShowCompany()) {
			sbuild.append(m_Solver.company);
			sbuild.append(" ");
		}
		m_TvExpertTitle.setText(sbuild.toString());

		// 2擅长领域 [必选]
		m_TvGoodat.setText("擅长：" + m_Solver.expert);

		// 3 [必选]
		m_TvAnswerCount.setText(m_Solver.solve_count + "");
		// 关注数
		m_TvFansCount.setText(m_Solver.follower_count + "");

		// 4回答总观看数 [必选]
		m_TvWatchCount.setText(m_Solver.answer_total_watch + "");

		// 5回答总赞 [必选]
		m_TvZanCount.setText(m_Solver.answer_total_like + "");

		// 6 用户是否已关注 1已关注 0未关注 [必选]
		if (hasLogin()) {
			// On the viewer's own profile the follow button is hidden. The follow-state styling
			// below still runs on the hidden view.
			if (m_Solver.user_token.equalsIgnoreCase(m_LoginUser.user_token)) {
				m_TvFollow.setVisibility(View.GONE);
			}
			// Same styling as flushExpertFollowView. A logged-out viewer always gets the
			// unfollowed look, whatever is_follow holds.
			if (1 == m_Solver.is_follow) {
				m_TvFollow.setText("已关注");
				m_TvFollow.setTextColor(m_Res.getColor(R.color.col_second));
				m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
			} else {
				m_TvFollow.setText("+关注");
				m_TvFollow.setTextColor(m_Res.getColor(R.color.main_color));
				m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
			}
		} else {
			m_TvFollow.setText("+关注");
			m_TvFollow.setTextColor(m_Res.getColor(R.color.main_color));
			m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
		}

		// 提问栏和評論数
		FrameLayout.LayoutParams lpMain = (FrameLayout.LayoutParams) findViewById(R.id.lv_main).getLayoutParams();
		if (1 == m_Solver.is_mine) {
			m_LvAsk.setVisibility(View.GONE);
			lpMain.bottomMargin = PageHelp.dip2px(m_Metrics, 0);
		} else {
			m_LvAsk.setVisibility(View.VISIBLE);
			lpMain.bottomMargin = PageHelp.dip2px(m_Metrics, 45);
			// The evaluation count badge is hidden at zero.
			if (m_Solver.evaluate_count > 0) {
				m_TvEvlCount.setText(m_Solver.evaluate_count + "");
				m_TvEvlCount.setVisibility(View.VISIBLE);
			} else {
				m_TvEvlCount.setVisibility(View.GONE);
			}
		}

		double fScore = 5.00;
		if (!Misc.isEmpty(m_Solver.quality_score)) {
			fScore = Misc.toDouble(m_Solver.quality_score, 5.00);
		}
		m_RateQuality.setStarMark((float) fScore);

		fScore = 5.00;
		if (!Misc.isEmpty(m_Solver.speed_score)) {
			fScore = Misc.toDouble(m_Solver.speed_score, 5.00);
		}
		m_RateSpeed.setStarMark((float) fScore);

	}

	/**
	 * With isFlush true, a null or empty page is ignored; otherwise its items are appended to
	 * m_QuesPage and only they are inflated below the existing rows. With isFlush false (the first
	 * load), an empty result hides the list; otherwise the page becomes m_QuesPage and the old
	 * rows are removed.
	 */
	public void updateQuesViewView(QuesInfoPage quesPage, boolean isFlush) {

		if (isFlush) {
			if (quesPage == null || quesPage.isEmpty()) {
				return;
			}
			m_QuesPage.addDatas(quesPage.datas);
		} else {
			if (quesPage == null || quesPage.isEmpty()) {
				this.findViewById(R.id.ques_list).setVisibility(View.GONE);
				return;
			} else {
				this.findViewById(R.id.ques_list).setVisibility(View.VISIBLE);
			}

			m_QuesPage = quesPage;
			m_QuesView.removeAllViews();
		}

		for (QuesInfoVo ques : quesPage.datas) {
			View item = m_Inflater.inflate(R.layout.item_exprt_ques, null);
			TextView tvQues = (TextView) item.findViewById(R.id.tv_title);
			TextView tvContent = (TextView) item.findViewById(R.id.tv_content);
			TextView tvInfo = (TextView) item.findViewById(R.id.tv_info);

			// The tag carries the question so QuesdItemClick can read its qid.
			item.setTag(ques);
			item.setOnClickListener(QuesdItemClick);

			tvQues.setText(ques.content);

			// When the answer is empty, the layout's own text is left in place.
			if (!Misc.isEmpty(ques.answer)) {
				tvContent.setText(ques.answer);
			}

			StringBuilder sBuild = new StringBuilder();
			// A positive price shows the price label, zero shows the free label, and a negative
			// price shows neither. The watch count is appended only when positive.
			if (ques.price > 0) {
				sBuild.append("提问价格¥");
				sBuild.append(ques.price);
				sBuild.append("  ");
			} else if (ques.price == 0) {
				sBuild.append("限免提问  ");
			}

			if (ques.watch_count > 0) {
				sBuild.append(ques.watch_count);
				sBuild.append("人看过");
			}

			tvInfo.setText(sBuild.toString());
			m_QuesView.addView(item);
		}

	}

	/**
	 * Opens the question detail page by qid and passes this class's name as "from".
	 */
	private View.OnClickListener QuesdItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QuesInfoVo ques = (QuesInfoVo) v.getTag();
			Intent it = new Intent(SolverDetailActivity.this, QuesDetailActivity.class);
			it.putExtra("from", SolverDetailActivity.class.getName());
			it.putExtra("quesId", ques.qid);
			SolverDetailActivity.this.startActivity(it);
		}
	};

	/**
	 * Downloads params[0] only when it is a String and decodes it into a bitmap. The stream is
	 * closed in finally even if decoding throws. A malformed URL or an IO error is printed and
	 * yields null.
	 */
	@Override
	public Bitmap asyncImage(Object... params) {
		try {
			Object url = params[0];
			if (url instanceof String) {
				URL imgUrl = new URL((String) url);
				InputStream in = imgUrl.openStream();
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
	public void onloaded(Bitmap bmp, Object... params) {

		// The view to fill is read from params[1], after the URL in params[0].
		ImageView img = (ImageView) params[1];
		Object url = params[0];
		if (url instanceof String) {
			String urlKey = Misc.md5Hash((String) url);
			// A failed download (null bitmap) is neither cached nor shown, so the view keeps its
			// current image.
			if (bmp != null) {
				putCache(urlKey, bmp);
				img.setImageBitmap(bmp);
			}
		}
	}

	/**
	 * Repaints the follow button from m_Solver.is_follow after ProcessExpertFollow changes it.
	 */
	public void flushExpertFollowView() {
		if (1 == m_Solver.is_follow) {
			m_TvFollow.setText("已关注");
			m_TvFollow.setTextColor(m_Res.getColor(R.color.col_second));
			m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
		} else {
			m_TvFollow.setText("+关注");
			m_TvFollow.setTextColor(m_Res.getColor(R.color.main_color));
			m_TvFollow.setBackground(m_Res.getDrawable(R.drawable.fg_style_boader_mcolor_white));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg) {
	}

	// 刷新数据
	private class ProcessSolverDetail extends AbstractAsyncTask<String, Boolean> {

		private AnswererInfo detail = null;

		public ProcessSolverDetail(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// A null result counts as failure, and onFailure then closes the page.
			detail = m_UserService.getAnswerInfo(m_SolverToken);
			return (detail != null);
		}

		@Override
		protected void onSuccess() {
			// m_Solver must be set before updatePageView and the question task, since both read
			// it.
			m_Solver = detail;
			SolverDetailActivity.this.updatePageView();
			new ProcessSolverQues(SolverDetailActivity.this).execute();
		}

		@Override
		protected void onFailure() {
			showmsg("专家信息跑火星去了~");
			finish();
		}
	}

	// 刷新问答
	private class ProcessSolverQues extends AbstractAsyncTask<String, Boolean> {

		private QuesInfoPage quesPage = null;

		public ProcessSolverQues(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected void onCancel() {
			// Clears the paging flag when the task is cancelled, so scrolling can request the page
			// again.
			m_QuesLoading = false;
			super.onCancel();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			QuesSParams qParam = new QuesSParams();
			qParam.user_token = m_Solver.user_token;
			// After the first page, the accumulated page's recent id is sent as the paging cursor;
			// the first load sends no recent_id.
			if (m_QuesPage != null && !m_QuesPage.isEmpty()) {
				qParam.recent_id = m_QuesPage.getRecentId();
			}
			quesPage = m_AskService.getQuesList(qParam);
			return (quesPage != null);
		}

		@Override
		protected void onSuccess() {
			// m_QuesPage is only set by a non-empty first load, so a non-null value means this
			// result is a later page to append.
			boolean isFlush = m_QuesPage != null;
			SolverDetailActivity.this.updateQuesViewView(quesPage, isFlush);
		}

		@Override
		protected void onFailure() {
		}

		@Override
		protected void onFinish() {
			// Clears the paging flag once the task finishes, whatever the outcome.
			m_QuesLoading = false;
		}
	}

	// 关注专家
	class ProcessExpertFollow extends AbstractAsyncTask<String, Boolean> {

		private ApiStatus res = null;

		public ProcessExpertFollow(Activity activity) {
			super(activity, "提交中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Sends 0 when the answerer is already followed and 1 otherwise. The local is_follow
			// flips only in onSuccess, after res.isSuccess.
			int follow = (1 == m_Solver.is_follow) ? 0 : 1;
			res = m_UserService.followUser(m_Solver.user_token, follow);
			return (res != null);
		}

		@Override
		protected void onSuccess() {
			if (res.isSuccess()) {
				Intent it = new Intent();
				// Broadcasts the follow change on AskMainActivity's filter action before updating
				// the local state.
				it.setAction(AskMainActivity.FILTER_FOLLOW_CHANGE_RESULT);
				SolverDetailActivity.this.sendBroadcast(it);

				if (0 == m_Solver.is_follow) {
					m_Solver.is_follow = 1;
					showmsg("已关注！");
				} else {
					m_Solver.is_follow = 0;
					showmsg("取消关注！");
				}

				SolverDetailActivity.this.flushExpertFollowView();
			} else {
				// A response that is not a success shows the server's statusMsg.
				showmsg("操作失败:" + res.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("操作失败");
		}
	}

	/**
	 * Holds the three text views of one item_exprt_ques row, so they are looked up only when the
	 * row is inflated.
	 */
	class QuesHolder {
		TextView tvQues;
		TextView tvContent;
		TextView tvInfo;

		QuesHolder(View v) {
			tvQues = (TextView) v.findViewById(R.id.tv_title);
			tvContent = (TextView) v.findViewById(R.id.tv_content);
			tvInfo = (TextView) v.findViewById(R.id.tv_info);
		}
	}

	/**
	 * Renders question rows with the same price and watch text as updateQuesViewView; here the
	 * watch suffix carries two trailing spaces.
	 */
	private class QuesAdapter extends BaseAdapter {

		private List<QuesInfoVo> list = new ArrayList<>();
		LayoutInflater inflater;

		QuesAdapter() {
			inflater = getLayoutInflater();
		}

		/**
		 * A null list is ignored. Otherwise the given list becomes the backing list by reference
		 * and the view is refreshed.
		 */
		public void setData(List<QuesInfoVo> list) {
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public QuesInfoVo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			QuesInfoVo item = list.get(position);
			QuesHolder vHolder = null;
			// A new row gets a new holder, which setTag stores below, so a recycled convertView
			// hands its holder back here.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_exprt_ques, null);
				vHolder = new QuesHolder(convertView);
			} else {
				vHolder = (QuesHolder) convertView.getTag();
			}

			vHolder.tvQues.setText(item.content);
			if (!Misc.isEmpty(item.answer)) {
				vHolder.tvContent.setText(item.answer);
			}
			convertView.setTag(vHolder);

			StringBuilder sBuild = new StringBuilder();
			if (item.price > 0) {
				sBuild.append("提问价格¥");
				sBuild.append(item.price);
				sBuild.append("  ");
			} else if (item.price == 0) {
				sBuild.append("限免提问  ");
			}

			if (item.watch_count > 0) {
				sBuild.append(item.watch_count);
				sBuild.append("人看过  ");
			}

			vHolder.tvInfo.setText(sBuild.toString());
			return convertView;
		}

	}

}
