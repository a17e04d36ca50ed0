/*
 * Shows the user's messages in three swipeable tabs, one per message type (TYPE_MARK_ALL,
 * TYPE_MARK_FOLLOW, TYPE_MARK_TRADE), each a pull-to-refresh list inside a ViewPager. Each tab's
 * messages come from a background task that asks m_UserService.myMsgList for a page; the result
 * replaces the tab's held page, or is appended to it when one is already held, with the held
 * page's recent id as the paging cursor. Tab taps and swipes both end in changeIndexView, which
 * swaps the tab icons and slides an indicator bar. Tapping a message opens its question or a
 * dialog and marks it read locally and then on the server; the edit panel's mark-read button marks
 * a whole tab read.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.vo.BaseMsgPage;
import com.elvaren.fanggo.model.user.vo.BaseMsgVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click, item-click, pull-to-refresh and load-more listener for all three tab lists,
 * so each callback tells the tabs apart by comparing the view it receives with the stored list or
 * text views.
 */
public class MyMsgCenterActivity extends FragmentBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener {
	/**
	 * Held page for tab 0. It stays null until a first load returns a non-empty page, and null
	 * versus non-null decides whether the next fetched page replaces it or is appended to it; the
	 * two fields below follow the same rule for tabs 1 and 2.
	 */
	private BaseMsgPage  m_DataAllMsgs;
	private BaseMsgPage  m_DataUserMsgs;
	private BaseMsgPage  m_DataWalletMsgs;

	private TextView     m_TvEdtFinish;
	private TextView     m_TvMarkRead;
	private TextView     m_TvAllMsgs;
	private TextView     m_TvUserMsgs;
	private TextView     m_TvWalletMsgs;
	private MyListView   m_LvAllMsgs;
	private MyListView   m_LvUserMsgs;
	private MyListView   m_LvWalletMsgs;
	private View         m_VAllMsgs;
	private View         m_VUserMsgs;
	private View         m_VWalletMsgs;
	private View         m_VTranslateBar;
	/**
	 * Selected tab, 0 to 2. It picks the tab icons, the whole-tab type in getType and which page
	 * ProcessMsgReaded marks read.
	 */
	private int 	     m_CurrIndex = 0;
	/**
	 * Indicator animations cached by the key start*10+end. With indices 0 to 2 each move has its
	 * own key, e.g. 0 to 2 is 2 and 2 to 0 is 20.
	 */
	private SparseArray<Animation>  m_Anims = new SparseArray<Animation>();
	private ViewPager viewPager;
	/**
	 * The three inflated tab pages in tab order. The pager adapter hands out these same views, so
	 * each list keeps its state while off screen.
	 */
	private List<View> viewList;

	/**
	 * finishRefreshing is called on these when each fetch task ends.
	 */
	RefreshListView m_RefreshAllMsgsView;
	RefreshListView m_RefreshUserMsgsView;
	RefreshListView m_RefreshWalletMsgsView;

	/**
	 * One adapter per tab; onItemClick reads the tapped message from the adapter that matches the
	 * list.
	 */
	MsgAdapter m_AllMsgsAdapter;
	MsgAdapter m_UserMsgsAdapter;
	MsgAdapter m_WalletMsgsAdapter;

	/**
	 * Set on each item click to the message tapped.
	 */
	BaseMsgVo m_MsgSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_my_msg_center);

		// Must follow setContentView, because the header and page setup look their views up in
		// that layout.
		this.initHeader();
		// Must be set before any tab change, because changeIndexView loads its icons through
		// m_Res.
		m_Res = this.getResources();

		this.initPageWidget();

		// Only the first tab is fetched on open; the others load when first selected.
		processQues(0);

		//所有关联消息设置为已读
		m_UserService.markTmpMsgReaded();
	}

	protected void initHeader() {
		super.initHeader("消息中心", true);
		// The header's right view is used as the edit button, and onClick identifies it by its id
		// rather than by a stored field.
		TextView tvEdt = (TextView)findViewById(R.id.v_headRight);
		tvEdt.setOnClickListener(this);
		tvEdt.setText("编辑");
	}

	/**
	 * Starts a fetch for the given tab only when its held page is null or empty, so returning to a
	 * loaded tab does not fetch again. Any index other than 0 or 1 is treated as tab 2.
	 */
	private void processQues(int index) {
		if(index==0){
			//获取我的消息（所有）
			if(m_DataAllMsgs == null  ||  m_DataAllMsgs.isEmpty()){
				new ProcessAllMsgs(this).execute();
			}
		} else if(1 == index){
			//获取我的消息（关注）
			if(m_DataUserMsgs == null  ||  m_DataUserMsgs.isEmpty()){
				new ProcessUserMsgs(this).execute();
			}
		} else {
			//获取我的消息(交易)
			if(m_DataWalletMsgs == null  ||  m_DataWalletMsgs.isEmpty()){
				new ProcessWalletMsgs(this).execute();
			}
		}
	}

	private void changeIndexView(int index){
		// Reselecting the current tab returns here, so the icons are not reset and the bar does
		// not animate in place. This also makes the second call after a tab tap harmless: onClick
		// calls this method, then setCurrentItem fires onPageSelected, which calls it again with
		// the same index.
		int preIndex = m_CurrIndex;
		if(preIndex == index){
			return;
		} else {
			m_CurrIndex = index;
		}

		if(m_CurrIndex == 0) {
			Drawable drawable= m_Res.getDrawable(R.drawable.info_msg_act);
			// setCompoundDrawables draws each drawable at its own bounds, so every icon is first
			// given bounds of its minimum size; without them the icon would not show.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			Drawable drawable_user= m_Res.getDrawable(R.drawable.info_user_unact);
			drawable_user.setBounds(0, 0, drawable_user.getMinimumWidth(), drawable_user.getMinimumHeight());
			Drawable drawable_wallet= m_Res.getDrawable(R.drawable.info_wallet_unact);
			drawable_wallet.setBounds(0, 0, drawable_wallet.getMinimumWidth(), drawable_wallet.getMinimumHeight());

			m_TvAllMsgs.setCompoundDrawables(null, drawable, null, null);
			m_TvUserMsgs.setCompoundDrawables(null, drawable_user, null, null);
			m_TvWalletMsgs.setCompoundDrawables(null, drawable_wallet, null, null);
		} else if(m_CurrIndex == 1) {
			Drawable drawable_msg= m_Res.getDrawable(R.drawable.info_msg_unact);
			drawable_msg.setBounds(0, 0, drawable_msg.getMinimumWidth(), drawable_msg.getMinimumHeight());
			Drawable drawable_user= m_Res.getDrawable(R.drawable.info_user_act);
			drawable_user.setBounds(0, 0, drawable_user.getMinimumWidth(), drawable_user.getMinimumHeight());
			Drawable drawable_wallet= m_Res.getDrawable(R.drawable.info_wallet_unact);
			drawable_wallet.setBounds(0, 0, drawable_wallet.getMinimumWidth(), drawable_wallet.getMinimumHeight());

			m_TvAllMsgs.setCompoundDrawables(null, drawable_msg, null, null);
			m_TvUserMsgs.setCompoundDrawables(null, drawable_user, null, null);
			m_TvWalletMsgs.setCompoundDrawables(null, drawable_wallet, null, null);
		} else {
			Drawable drawable_msg= m_Res.getDrawable(R.drawable.info_msg_unact);
			drawable_msg.setBounds(0, 0, drawable_msg.getMinimumWidth(), drawable_msg.getMinimumHeight());
			Drawable drawable_user= m_Res.getDrawable(R.drawable.info_user_unact);
			drawable_user.setBounds(0, 0, drawable_user.getMinimumWidth(), drawable_user.getMinimumHeight());
			Drawable drawable_wallet= m_Res.getDrawable(R.drawable.info_wallet_act);
			drawable_wallet.setBounds(0, 0, drawable_wallet.getMinimumWidth(), drawable_wallet.getMinimumHeight());

			m_TvAllMsgs.setCompoundDrawables(null, drawable_msg, null, null);
			m_TvUserMsgs.setCompoundDrawables(null, drawable_user, null, null);
			m_TvWalletMsgs.setCompoundDrawables(null, drawable_wallet, null, null);
		}

		// The bar moves from the old tab's slot to the new one; getAnimation works out the
		// offsets.
		m_VTranslateBar.startAnimation(getAnimation(preIndex, m_CurrIndex));
	}

	private Animation getAnimation(int start, int end){
		// Example: moving from tab 1 to tab 2 gives key 12.
		int code = start*10+end;
		Animation anim = m_Anims.get(code);
		if(anim == null){
			// Each tab slot is a third of the screen width. On a 1080-pixel-wide screen a slot is
			// 360, so the move from tab 0 to tab 2 translates x from 0 to 720.
			int screenWidth = (int)getMetrics().widthPixels/3;
			int animStart = start * screenWidth;
			int animEnd = end * screenWidth;

			anim = new TranslateAnimation(animStart, animEnd, 0, 0);
			// Fill-after keeps the bar at the end offset once the animation ends. The offsets are
			// relative to the bar's laid-out position, so each animation starts from the old
			// slot's full offset rather than from where the last one stopped.
			anim.setFillAfter(true);
			anim.setDuration(300);
			anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
			m_Anims.put(code, anim);
		}

		return anim;
	}

	/**
	 * Builds the three tab pages and the tab bar, then installs the pager adapter and the page
	 * listener.
	 */
	private void initPageWidget() {
		LayoutInflater inflater = getLayoutInflater();
		inflater = LayoutInflater.from(this);

		// All three pages come from the same layout, so their lv_msg and refreshable_view ids
		// repeat. That is why the lists below are looked up inside each inflated page, while the
		// tab icons and edit buttons are looked up in the activity's own content view.
		m_VAllMsgs   = inflater.inflate(R.layout.sub_page_msg_list, null);
		m_VUserMsgs  = inflater.inflate(R.layout.sub_page_msg_list, null);
		m_VWalletMsgs = inflater.inflate(R.layout.sub_page_msg_list, null);

		m_LvAllMsgs = (MyListView)m_VAllMsgs.findViewById(R.id.lv_msg);
		m_LvAllMsgs.setOnItemClickListener(this);
		m_AllMsgsAdapter = new MsgAdapter();
		m_LvAllMsgs.setAdapter(m_AllMsgsAdapter);
		m_RefreshAllMsgsView = (RefreshListView)m_VAllMsgs.findViewById(R.id.refreshable_view);
		m_RefreshAllMsgsView.init();
		m_RefreshAllMsgsView.setOnRefreshListener(this, R.layout.page_my_msg_center);
		m_RefreshAllMsgsView.setOnLoadMoreListener(this, true);

		m_LvUserMsgs = (MyListView)m_VUserMsgs.findViewById(R.id.lv_msg);
		m_LvUserMsgs.setOnItemClickListener(this);
		m_UserMsgsAdapter = new MsgAdapter();
		m_LvUserMsgs.setAdapter(m_UserMsgsAdapter);
		m_RefreshUserMsgsView = (RefreshListView)m_VUserMsgs.findViewById(R.id.refreshable_view);
		m_RefreshUserMsgsView.init();
		m_RefreshUserMsgsView.setOnRefreshListener(this, R.layout.page_my_msg_center);
		m_RefreshUserMsgsView.setOnLoadMoreListener(this, true);

		m_LvWalletMsgs = (MyListView)m_VWalletMsgs.findViewById(R.id.lv_msg);
		m_LvWalletMsgs.setOnItemClickListener(this);
		m_WalletMsgsAdapter = new MsgAdapter();
		m_LvWalletMsgs.setAdapter(m_WalletMsgsAdapter);
		m_RefreshWalletMsgsView = (RefreshListView)m_VWalletMsgs.findViewById(R.id.refreshable_view);
		m_RefreshWalletMsgsView.init();
		m_RefreshWalletMsgsView.setOnRefreshListener(this, R.layout.page_my_msg_center);
		m_RefreshWalletMsgsView.setOnLoadMoreListener(this, true);

		m_TvAllMsgs    = (TextView)findViewById(R.id.tv_icon_msg);
		m_TvAllMsgs.setOnClickListener(this);
		m_TvUserMsgs    = (TextView)findViewById(R.id.tv_icon_user);
		m_TvUserMsgs.setOnClickListener(this);
		m_TvWalletMsgs    = (TextView)findViewById(R.id.tv_icon_wallet);
		m_TvWalletMsgs.setOnClickListener(this);

		m_TvEdtFinish = (TextView)findViewById(R.id.tv_edt_finish);
		m_TvEdtFinish.setOnClickListener(this);
		m_TvMarkRead = (TextView)findViewById(R.id.tv_mark_read);
		m_TvMarkRead.setOnClickListener(this);

		m_VTranslateBar  = findViewById(R.id.v_moveBar);
		// Sizes the indicator bar to one tab slot, the same third of the width that getAnimation
		// uses for its offsets.
		int screenWidth = (int)getMetrics().widthPixels/3;
		ViewGroup.LayoutParams params = m_VTranslateBar.getLayoutParams();
		params.width = screenWidth;
		m_VTranslateBar.setLayoutParams(params);
		m_VTranslateBar.setTag(Integer.valueOf(0));
		m_VTranslateBar.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 10);

		/**
		 * viewPager
		 */
		viewPager = (ViewPager) this.findViewById(R.id.msgpager);
		// 放入所有pager
		viewList = new ArrayList<View>();
		// The order here fixes the page positions 0, 1 and 2 that onClick, pagechange and
		// m_CurrIndex rely on.
		viewList.add(m_VAllMsgs);
		viewList.add(m_VUserMsgs);
		viewList.add(m_VWalletMsgs);
		// 创建pager适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			// Each page object is the view itself, so an identity comparison is enough.
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public int getCount() {
				return viewList.size();
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view on destroy lets instantiateItem add the same stored view again
				// later; a view that still has a parent cannot be added to another.
				container.removeView(viewList.get(position));
			}
			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};
		//设置
		viewPager.setAdapter(mPagerAdapter);
		//设置页面切换监听器
		viewPager.setOnPageChangeListener(pagechange);
	}

	@Override
	public void onClick(View v) {
		// A tab tap updates the icons and bar first, then moves the pager.
		if(m_TvUserMsgs == v){
			changeIndexView(1);
			viewPager.setCurrentItem(1);
		} else if(m_TvAllMsgs == v){
			changeIndexView(0);
			viewPager.setCurrentItem(0);
		} else if(m_TvWalletMsgs == v){
			changeIndexView(2);
			viewPager.setCurrentItem(2);
		} else if(R.id.v_headRight==v.getId()){
			// The header's edit view opens the lv_edt panel; the finish and mark-read buttons
			// below both hide it.
			this.findViewById(R.id.lv_edt).setVisibility(View.VISIBLE);
		} else if(m_TvEdtFinish==v){
			this.findViewById(R.id.lv_edt).setVisibility(View.GONE);
		} else if(m_TvMarkRead==v){
			this.findViewById(R.id.lv_edt).setVisibility(View.GONE);
			// With a null row the task marks every message of the selected tab's type read, not
			// one message.
			new ProcessMsgReaded(this, null).execute();
		}
	}

	// 页卡切换监听
	private ViewPager.OnPageChangeListener pagechange = new ViewPager.OnPageChangeListener() {
		// Runs for swipes and for setCurrentItem calls from onClick. It fetches the newly selected
		// tab only if that tab has never held a page, and processQues then checks again for a null
		// or empty page.
		@Override
		public void onPageSelected(int position) {
			//选择
			if(position == 0){
				//获取我的消息（所有）
				if(m_DataAllMsgs == null){
					processQues(0);
				}
			} else if(1 == position){
				//获取我的消息（关注）
				if(m_DataUserMsgs == null){
					processQues(1);
				}
			} else {
				//获取我的消息(交易)
				if(m_DataWalletMsgs == null){
					processQues(2);
				}
			}
			// Swipes reach the icon and bar update only through this call; after a tap it returns
			// early because the index is already set.
			changeIndexView(position);
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Applies a fetched page to tab 0. With more set, a non-empty page is appended to the held
	 * page and a null or empty one is ignored, leaving the list as it was; without more, a
	 * non-empty page replaces the held one and a null or empty page hides the list. The two
	 * methods below follow the same rules for their tabs.
	 */
	public void updateAllMsgView(BaseMsgPage data, boolean more){
		if(more){
			if(data==null  ||  data.isEmpty()){
				return;
			}
			m_DataAllMsgs.addDatas(data.datas);
		} else{
			if(data==null  ||  data.isEmpty()){
				m_LvAllMsgs.setVisibility(View.GONE);
				return;
			}
			m_DataAllMsgs = data;
		}
		m_LvAllMsgs.setVisibility(View.VISIBLE);
		// The adapter gets the held page's list on both paths, so an appended page shows in the
		// same list.
		m_AllMsgsAdapter.setData(m_DataAllMsgs.datas);
	}

	public void updateUserMsgsView(BaseMsgPage data, boolean more){
		if(more){
			if(data==null  ||  data.isEmpty()){
				return;
			}
			m_DataUserMsgs.addDatas(data.datas);
		} else{
			if(data==null  ||  data.isEmpty()){
				m_LvUserMsgs.setVisibility(View.GONE);
				return;
			}
			m_DataUserMsgs = data;
		}
		m_LvUserMsgs.setVisibility(View.VISIBLE);
		m_UserMsgsAdapter.setData(m_DataUserMsgs.datas);
	}

	public void updateWalletMsgsView(BaseMsgPage data, boolean more){
		if(more){
			if(data==null  ||  data.isEmpty()){
				return;
			}
			m_DataWalletMsgs.addDatas(data.datas);
		} else{
			if(data==null  ||  data.isEmpty()){
				m_LvWalletMsgs.setVisibility(View.GONE);
				return;
			}
			m_DataWalletMsgs = data;
		}
		m_LvWalletMsgs.setVisibility(View.VISIBLE);
		m_WalletMsgsAdapter.setData(m_DataWalletMsgs.datas);
	}

	/**
	 * Maps the selected tab to the type sent when a whole tab is marked read.
	 */
	private int getType(){
		if(m_CurrIndex==0){
			return BaseMsgVo.TYPE_MARK_ALL;
		} else if(m_CurrIndex==1){
			return BaseMsgVo.TYPE_MARK_FOLLOW;
		} else{
			return BaseMsgVo.TYPE_MARK_TRADE;
		}
	}

	/**
	 * Cached views of one message row, stored as the row's tag. msgVo records which message the
	 * row currently shows, and ProcessMsgReaded checks it before hiding a dot.
	 */
	class MsgHolder{
		View   unReadDot;
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
		ImageView imgIcon;
		BaseMsgVo msgVo;

		MsgHolder(View parent){
			unReadDot = parent.findViewById(R.id.v_dot);
			tvTitle = (TextView)parent.findViewById(R.id.tv_title);
			tvTime = (TextView)parent.findViewById(R.id.tv_time);
			tvContent = (TextView)parent.findViewById(R.id.tv_content);
			imgIcon = (ImageView)parent.findViewById(R.id.cimg_icon);
		}
	}

	private class MsgAdapter extends BaseAdapter {
		/**
		 * Starts empty, so the list shows no rows until setData is called.
		 */
		private List<BaseMsgVo>  list = new ArrayList<BaseMsgVo>();
		LayoutInflater inflater = MyMsgCenterActivity.this.getLayoutInflater();

		public MsgAdapter() {}

		/**
		 * A null list is ignored and the current rows stay. Otherwise the adapter keeps the given
		 * list itself, not a copy, and redraws.
		 */
		public void setData(List<BaseMsgVo> data){
			if(data!=null){
				list = data;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BaseMsgVo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseMsgVo msgVo = list.get(position);

			MsgHolder holder = null;
			// A new row is inflated only when no recycled one is offered; a recycled row already
			// carries its MsgHolder as its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg, null);
				holder = new MsgHolder(convertView);
			} else {
				holder = (MsgHolder) convertView.getTag();
			}
			// The holder's message is reset on every bind, because a recycled row may have shown
			// another message.
			holder.msgVo = msgVo;
			convertView.setTag(holder);

			holder.imgIcon.setImageDrawable(getImgIcon(msgVo.getSubType()));
			holder.tvTitle.setText(msgVo.title);
			holder.tvContent.setText(msgVo.content);
			holder.tvTime.setText(PageHelp.getCreateTimeTips(msgVo.create_time));

			// Any is_read value other than 1 shows the unread dot.
			if (msgVo.is_read==1) {
				holder.unReadDot.setVisibility(View.GONE);
			} else {
				holder.unReadDot.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	@Override
	public void onRefresh(ListView listview) {
		// A refresh drops the held page, so the fetch starts again from the newest messages.
		if(listview == m_LvUserMsgs){
			m_DataUserMsgs = null;
			new ProcessUserMsgs(this).execute();
		}else if(listview == m_LvAllMsgs){
			m_DataAllMsgs = null;
			new ProcessAllMsgs(this).execute();
		} else{
			// Any list other than the user and all lists is taken to be the wallet list.
			m_DataWalletMsgs = null;
			new ProcessWalletMsgs(this).execute();
		}
	}

	/**
	 * Unlike onRefresh, this keeps the held page, so the task sends its recent id and appends the
	 * result.
	 */
	@Override
	public void onLoadMore(ListView listview) {
		if(listview == m_LvUserMsgs){
			new ProcessUserMsgs(this).execute();
		}else if(listview == m_LvAllMsgs){
			new ProcessAllMsgs(this).execute();
		} else{
			new ProcessWalletMsgs(this).execute();
		}
	}

	// 按消息子类型选择图标
	private Drawable getImgIcon(String subType){
		// Matches the sub-type against fixed codes, ignoring case. A null or unlisted sub-type
		// gets the default icon at the end, since equalsIgnoreCase on a literal returns false for
		// null.
		Resources res = this.getResources();
		Drawable dw = null;
		if("1-3".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-4".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-5".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-6".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-7".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_keep);
		}else if("1-8".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_keep);
		}else if("1-10".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-12".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_freeze);
		}else if("1-13".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_question);
		}else if("1-14".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_keep);
		}else if("2-1".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_user);
		}else if("3-3".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_succeed);
		}else if("3-4".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_freeze);
        }else if("3-7".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_appeal);
        }else if("3-8".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_freeze);
		}else if("3-11".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_succeed);
		}else if("3-12".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_freeze);
		}else if("3-13".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_freeze);
		}else if("4-3".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-4".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-6".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-7".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-8".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-9".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("4-10".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else if("5-2".equalsIgnoreCase(subType)){
			dw = res.getDrawable(R.drawable.info_icon_wallet);
		}else {
			dw = res.getDrawable(R.drawable.info_icon_question);
		}

		return dw;
	}

	/**
	 * Shows the message's title and content in a single-button dialog; a null message shows
	 * nothing.
	 */
	private void showMsgDetail(BaseMsgVo msgVo){
		if(msgVo == null){
			return;
		}
		AlertDialogSingle dialog = new AlertDialogSingle(this, msgVo.title, msgVo.content);
		dialog.setOnPositiveClickListener(positiveClickListener);
		dialog.show();
	}

	private AlertDialogSingle.OnPositiveClickListener positiveClickListener = new AlertDialogSingle.OnPositiveClickListener() {
		@Override
		public void onPositiveClick(View v, AlertDialogSingle dialog) {

		}
	};

	@Override
	public void onItemClick(AdapterView<?> adapterview, View parent, int position, long id) {
		BaseMsgVo msgVo;
		if(adapterview == m_LvAllMsgs){
			// The click position indexes the list the adapter is showing.
			msgVo = m_AllMsgsAdapter.getItem(position);
		} else if(adapterview == m_LvUserMsgs){
			msgVo = m_UserMsgsAdapter.getItem(position);
		} else{
			msgVo = m_WalletMsgsAdapter.getItem(position);
		}

		// A message whose question id is neither empty nor "0" opens that question's detail page,
		// with this class name as "from" and the id as "quesId". For example, a qid of "0" or an
		// empty qid goes to the dialog instead.
		if(msgVo!=null  &&  !Misc.isEmpty(msgVo.qid)  &&  !"0".equalsIgnoreCase(msgVo.qid)){
			Intent intent = new Intent();
			intent.setClass(this, QuesDetailActivity.class);
			intent.putExtra("from", MyMsgCenterActivity.class.getName());
			intent.putExtra("quesId", msgVo.qid);
			startActivity(intent);
		} else{
			showMsgDetail(msgVo);
		}

		// The message is marked read locally and its row's dot hidden at once, before the server
		// call below finishes.
		m_MsgSelected = msgVo;
		msgVo.is_read = 1;
		((MsgHolder)parent.getTag()).unReadDot.setVisibility(View.GONE);
		// Passing the row makes the task mark only this message, by its id.
		new ProcessMsgReaded(this, parent).execute(parent);
	}

	@Override
	public void onSildingBack() {}

	/**
	 * Loads one page of tab 0; the two classes after it do the same for tabs 1 and 2, each with
	 * its own type, held page and refresh view.
	 */
	private class ProcessAllMsgs extends AbstractAsyncTask<String, Boolean> {
		private BaseMsgPage msgPage = null;

		public ProcessAllMsgs(Activity context) {
			super(context, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The cursor is null on a first load or after a refresh, which nulls the held page.
			// Otherwise it is the held page's recent id, so a load-more request is placed by what
			// is already held.
			String lastId = (m_DataAllMsgs == null  ||  m_DataAllMsgs.isEmpty())  ?  null  :  m_DataAllMsgs.getRecentId();

			msgPage = m_UserService.myMsgList(BaseMsgVo.TYPE_MARK_ALL, lastId);
			// A null page from the service gives a false result.
			return msgPage!=null;
		}

		@Override
		protected void onSuccess() {
			// The held page is read again here, after the fetch: null means the new page replaces
			// it, non-null means it is appended. For example, after a refresh m_DataAllMsgs is
			// null, so the fetched page becomes the new held page.
			updateAllMsgView(msgPage, m_DataAllMsgs!=null);
			// Called in both the success and the failure callback, so the pull-to-refresh header
			// closes whichever way the fetch ends.
			m_RefreshAllMsgsView.finishRefreshing();
		}

		@Override
		protected void onFailure() {
			m_RefreshAllMsgsView.finishRefreshing();
		}
	}

	private class ProcessUserMsgs extends AbstractAsyncTask<String, Boolean> {
		private BaseMsgPage msgPage = null;

		public ProcessUserMsgs(Activity context) {
			super(context, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String lastId = (m_DataUserMsgs == null  ||  m_DataUserMsgs.isEmpty())  ?  null  :  m_DataUserMsgs.getRecentId();

			msgPage = m_UserService.myMsgList(BaseMsgVo.TYPE_MARK_FOLLOW, lastId);
			return msgPage!=null;
		}

		@Override
		protected void onSuccess() {
			updateUserMsgsView(msgPage, m_DataUserMsgs!=null);
			m_RefreshUserMsgsView.finishRefreshing();
		}

		@Override
		protected void onFailure() {
			m_RefreshUserMsgsView.finishRefreshing();
		}
	}

	private class ProcessWalletMsgs extends AbstractAsyncTask<String, Boolean> {
		private BaseMsgPage msgPage = null;

		public ProcessWalletMsgs(Activity context) {
			super(context, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String lastId = (m_DataWalletMsgs == null  ||  m_DataWalletMsgs.isEmpty())  ?  null  :  m_DataWalletMsgs.getRecentId();

			msgPage = m_UserService.myMsgList(BaseMsgVo.TYPE_MARK_TRADE, lastId);
			return msgPage!=null;
		}

		@Override
		protected void onSuccess() {
			updateWalletMsgsView(msgPage, m_DataWalletMsgs!=null);
			m_RefreshWalletMsgsView.finishRefreshing();
		}

		@Override
		protected void onFailure() {
			m_RefreshWalletMsgsView.finishRefreshing();
		}
	}

	/**
	 * Marks messages read on the server: one message when built with a row, otherwise every
	 * message of the selected tab's type.
	 */
	private class ProcessMsgReaded extends AbstractAsyncTask<View, Boolean> {
		View selectView;
		MsgHolder holder;
		BaseMsgVo msgVo;

		/**
		 * A null row leaves holder and msgVo null, which selects the whole-tab path in both later
		 * steps.
		 */
		public ProcessMsgReaded(Activity context, View parent) {
			super(context, "加载中...", false, true);

			if(parent!=null){
				selectView = parent;
				// The message is captured when the task is built, so the message to mark is fixed
				// even if the row is later rebound.
				holder = (MsgHolder)parent.getTag();
				msgVo = holder.msgVo;
			}
		}

		@Override
		protected Boolean doInBackground(View... params) {
			// The type is read when the task runs, from the tab selected at that moment.
			int type = getType();
			String[] ids = null;
			// 单条消息按 id 标记，否则按当前页签类型全部标记
			if(holder!=null){
				// For a single message the id list is sent with type -1 instead of a tab type.
				type = -1;
				ids = new String[]{msgVo.mId};
			}

			// The task reports true once this call returns.
			m_UserService.readMsg(ids, type);
			return true;
		}

		@Override
		protected void onSuccess() {
			// Single-message path. The message is marked read, and the dot is hidden only if the
			// row still shows that message, because the row may have been recycled for another
			// message while the call ran.
			if(holder!=null  &&  msgVo!=null){
				msgVo.is_read = 1;
				if(holder.msgVo == msgVo){
					selectView.findViewById(R.id.v_dot).setVisibility(View.GONE);
				}
				return;
			}

			// Whole-tab path. The held page of the tab selected when the task finishes is marked
			// read in memory and its adapter redrawn; a tab with no held page is left as it is.
			BaseMsgPage datas;
			MsgAdapter adapter;
			if(m_CurrIndex==0){
				datas = m_DataAllMsgs;
				adapter = m_AllMsgsAdapter;
			}  else if(m_CurrIndex==1){
				datas = m_DataUserMsgs;
				adapter = m_UserMsgsAdapter;
			} else{
				datas = m_DataWalletMsgs;
				adapter = m_WalletMsgsAdapter;
			}

			if(datas!=null){
				for(BaseMsgVo msg : datas.datas){
					msg.is_read = 1;
				}
				adapter.setData(datas.datas);
			}
		}

		@Override
		protected void onFailure() {}
	}
}
