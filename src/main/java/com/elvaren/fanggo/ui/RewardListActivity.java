/*
 * Shows a pull-to-refresh list of reward questions and lets the user follow or unfollow each one,
 * or try to claim one. ProcessQues loads pages into m_QuesPage, which QuesAdapter renders. A null
 * page means the next load starts over and replaces the list. A non-null page means the next load
 * is sent with its recent id and appended. Row buttons record the chosen qid in m_QuesSelected.
 * The claim flow then runs a confirm dialog, ProcessQiangda and a status dialog, which share the
 * activity fields m_QuesSelected and m_QiangdaStatus.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.app.RefreshListView;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.MyListView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.ui.view.RewardAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class RewardListActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, RefreshListView.PullToRefreshListener, RefreshListView.OnloadMoreListener{
	
	MyListView m_QuesListView;
	View m_NoRes;
	RefreshListView m_RefreshListView;
	
    private QuesAdapter m_QuesAdapter;

    /**
     * Accumulated question page. Null makes the next ProcessQues send no recent_id and store its
     * result instead of appending to it.
     */
    QuesInfoPage m_QuesPage;
    /**
     * qid of the row whose follow or claim button was last tapped. ProcessQiangda reads it in both
     * doInBackground and onSuccess.
     */
    String m_QuesSelected;
    private Resources m_Res;
    private LayoutInflater m_Inflater;
    /**
     * Reply to the latest claim request. ProcessQiangda clears it and then sets it, and
     * ADSClickListener reads it when the status dialog button is pressed.
     */
    ApiStatus m_QiangdaStatus;
    
    AskService m_AskService;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_reward_list);
		initHeader("悬赏问答", true);
		// The service must exist before initData, because the first ProcessQues calls it.
		m_AskService = m_DataSource.getService(AskService.class);
		m_Inflater = getLayoutInflater();
		// Widgets come first because initData attaches the adapter to m_QuesListView.
		initPageWidget();
		initData();
	}

	private void initPageWidget() {
		m_Res = getResources();
		m_QuesListView = (MyListView)findViewById(R.id.list_ques);
		m_QuesListView.setOnItemClickListener(this);
		
		m_RefreshListView = (RefreshListView)findViewById(R.id.refreshable_view);
		m_RefreshListView.init();
		m_RefreshListView.setOnRefreshListener(this, R.layout.page_reward_list);
		m_RefreshListView.setOnLoadMoreListener(this, true);
		
		m_NoRes = findViewById(R.id.lv_no_res_tip);
	}
	
    private void initData(){
        m_QuesAdapter = new QuesAdapter();
        m_QuesListView.setAdapter(m_QuesAdapter);
        
        // Null here makes this first load fetch from the start rather than append.
        m_QuesPage = null;
        new ProcessQues(this).execute(new String[0]);
    }

    /**以下为问题列表的监听回调**/
    @Override
	public void onRefresh(ListView listView) {
    	// Dropping the page makes the refresh fetch without a recent_id and replace the whole list
    	// instead of appending to it.
    	m_QuesPage = null;
		new ProcessQues(this).execute(new String[0]);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuesInfoVo vo = m_QuesAdapter.getItem(position);
        if( vo != null ){
        	Intent it = new Intent(this, QuesDetailActivity.class);
            it.putExtra("from", RewardListActivity.class.getName());
        	// Only the question id is passed; the detail screen gets the rest itself.
        	it.putExtra("quesId", vo.qid);
        	startActivity(it);
        }
    }
    
    /**
     * Renders m_QuesPage data. Each row shows the price, content, expiry, a follow toggle and a
     * claim button.
     */
    class QuesAdapter extends BaseAdapter {
        List<QuesInfoVo> list;
        LayoutInflater inflater;
        
        public QuesAdapter() {
            list = new ArrayList<QuesInfoVo>();
            inflater = getLayoutInflater();
        }
        
        /**
         * Keeps the given list reference rather than copying it, then asks the list to redraw.
         */
        public void setData(List<QuesInfoVo> newList){
            this.list = newList;
            this.notifyDataSetChanged();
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
            // The row position doubles as the id, so ids change whenever the list changes.
            return position;
        }

        @Override
        public View getView(int posiston, View convertView, ViewGroup parent) {
            QuesInfoVo vo = list.get(posiston);
            QuesHolder holder;
            // Only new rows inflate a layout and build a holder; recycled rows reuse the holder
            // stored in the tag and update its position.
            if( convertView == null ){
                convertView = inflater.inflate(R.layout.item_ques_reward, null);
                holder = new QuesHolder(convertView, posiston);
                convertView.setTag(holder);
            } else {
                holder = (QuesHolder)convertView.getTag();
                holder.posiston = posiston;
            }
            convertView.setTag(holder);
            holder.tvPrice.setText("悬赏："+"￥"+PageHelp.formatFee(Double.valueOf(vo.price)));
            holder.tvContent.setText(vo.content);
            holder.tvInfo.setText("截止至："+vo.reward_expire_time);
            // Only is_follow == 1 counts as followed. Any other value shows the plain label and
            // the unfilled heart.
            if( 1 == vo.is_follow ){
                holder.tvToFav.setText("已收藏");
                Drawable dr = m_Res.getDrawable(R.drawable.reward_heart_sl);
                // setCompoundDrawables draws using the drawable's own bounds, so the bounds are
                // set to the intrinsic minimum size first.
                dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
                holder.tvToFav.setCompoundDrawables(dr, null, null, null);
            } else {
                holder.tvToFav.setText("收藏");
                Drawable dr = m_Res.getDrawable(R.drawable.reward_heart_us);
                dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
                holder.tvToFav.setCompoundDrawables(dr, null, null, null);
            }
            // Tags carry each row's data to the shared listeners. FavClick gets the whole
            // QuesInfoVo and QiandaClick gets just the qid.
            holder.tvToFav.setTag(vo);
            holder.tvQianda.setTag(vo.qid);
            holder.tvToFav.setOnClickListener(FavClick);
            holder.tvQianda.setOnClickListener(QiandaClick);
            return convertView;
        }
        
        public class QuesHolder {
            int posiston;
            TextView tvPrice, tvToFav, tvContent, tvInfo;
            TextView tvQianda;
            
            QuesHolder(View convertView, int posiston ){
                this.posiston = posiston;
                tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
                tvToFav = (TextView)convertView.findViewById(R.id.tv_favour);
                tvContent = (TextView)convertView.findViewById(R.id.tv_content);
                tvInfo = (TextView)convertView.findViewById(R.id.tv_info);
                tvQianda = (TextView)convertView.findViewById(R.id.btn_qiangda);
            }
        }
        
        private View.OnClickListener FavClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuesInfoVo vo = (QuesInfoVo) v.getTag();
                // Rows with an empty qid are ignored.
                if (Misc.isEmpty(vo.qid)) {
                    return;
                } else {
                    m_QuesSelected = vo.qid;
                    new ProcessQuesFav(RewardListActivity.this).execute(vo);
                }
            }
        };
        
        private View.OnClickListener QiandaClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String qid = (String) v.getTag();
                if (Misc.isEmpty(qid)) {
                    return;
                } else {
                    m_QuesSelected = qid;
                    // A claim is not sent straight away; the user must first confirm in
                    // RewardAlertDialog.
                    onQuesQiangDa();
                }
            }
        };
    }

    private void onQuesQiangDa() {
        RewardAlertDialog ad = new RewardAlertDialog(this);
        ad.setOnPositiveClickListener(positiveClickListener);
        ad.show();
    }
    private RewardAlertDialog.OnPositiveClickListener positiveClickListener = new RewardAlertDialog.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View view, RewardAlertDialog alertDialog) {
            // Confirming starts the claim for m_QuesSelected as it stands when the task runs.
            new ProcessQiangda(RewardListActivity.this).execute(new String[0]);
        }
    };
    
    private AlertDialogSingle.OnPositiveClickListener ADSClickListener = new AlertDialogSingle.OnPositiveClickListener() {
        @Override
        public void onPositiveClick(View view, AlertDialogSingle alertDialog) {
            // Handles the status dialog button by the code saved in m_QiangdaStatus. For 1007 and
            // 1008 it takes no further step. For 5002 it closes this screen, and for 5003 it opens
            // MyAnswerActivity. Other codes also do nothing more.
            if( 1007 == m_QiangdaStatus.statusCode || 1008 == m_QiangdaStatus.statusCode ){
                //do nothing
            } else if( 5002 == m_QiangdaStatus.statusCode ){
                finish();
            } else if( 5003 == m_QiangdaStatus.statusCode ){
                Intent intent = new Intent(RewardListActivity.this, MyAnswerActivity.class);
                startActivity(intent);
            }
        }
    };
    
	@Override
	public void onClick(View v) {
			
	}


	//操作收藏/取消收藏
	class ProcessQuesFav extends AbstractAsyncTask<QuesInfoVo, Boolean> {
		/**
		 * Flips the follow state of one question. The request is sent in the background and the
		 * row is updated in place.
		 */
		private ApiStatus res;
		QuesInfoVo ques;

		public ProcessQuesFav(Activity act) {
			super(act, "...", true, true);
		}

		@Override
		protected Boolean doInBackground(QuesInfoVo... params) {
			ques = params[0];
			// The request asks for the opposite of the current state. For example, is_follow 1
			// sends 0 (unfollow), and any other value sends 1.
			res = m_AskService.followQuestion(ques.qid, 1 == ques.is_follow ? 0 : 1);
			return null != res;
		}

		@Override
		protected void onSuccess() {
			if(!res.isSuccess()){
				showmsg("操作失败~");
				return;
			}
			// The message is chosen from the value before the flip below, so it names the action
			// just done.
			showmsg(1 == ques.is_follow ? "已取消收藏~" : "已收藏~");
			// getView draws the 收藏 text and icon from is_follow.
			ques.is_follow = 1 == ques.is_follow ? 0 : 1;
			// ques is the same object the adapter list holds, so redrawing shows the flipped state
			// without reloading.
			m_QuesAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onFailure() {
			showmsg("操作失败~");
		}
	}

	class ProcessQiangda extends AbstractAsyncTask<String, Boolean>{
		private ApiStatus res;
		
		public ProcessQiangda(Activity activity) {
			super(activity, "抢答中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared before the request, so any earlier reply is gone while this one is pending.
			m_QiangdaStatus = null;
			res = m_AskService.qiangdaQues(m_QuesSelected);
			return res != null;
		}

		@Override
		protected void onSuccess() {
			m_QiangdaStatus = res;
			// A successful claim opens the detail page for the claimed question.
			if( m_QiangdaStatus.isSuccess() ){
				Intent it = new Intent(RewardListActivity.this, QuesDetailActivity.class);
	            it.putExtra("from", RewardListActivity.class.getName());
				it.putExtra("quesId", m_QuesSelected);
				startActivity(it);
			} else {
			    String msg = "";
                String postiveText = "我知道了";
                String dialogTitle = "温馨提示";
			    // Maps the status code to a title, message and button text. Values not set in a
			    // branch keep their defaults. Any code not listed shows its number, e.g. code 4000
			    // gives "抢答失败[4000]".
			    if( 1007 == res.statusCode ){
			        dialogTitle = "您已被冻结";
			        msg = "冻结期间无法行驶答主权限，如有疑问，请到个人中心申诉";
			    } else if( 1008 == res.statusCode ){
			        msg = "要先认证成为答主，才能抢答哦。";
			        postiveText = "申请认证";
			    } else if( 5002 == res.statusCode ){
			        msg = "慢了！这道题很受欢迎，已经被抢了！";
			        postiveText = "看看其他的题吧!";
			    } else if( 5003 == res.statusCode ){
			        msg = "咦，你还有一个抢答的问题未解答哦";
			        postiveText = "先解答了才能抢哦！";
			    } else {
			        msg = "抢答失败["+res.statusCode+"]";
			    }
				AlertDialogSingle ads = new AlertDialogSingle(RewardListActivity.this, dialogTitle, msg);
				ads.setPostiveText(postiveText);
				// The button action is chosen later by ADSClickListener from m_QiangdaStatus,
				// which was set just above.
				ads.setOnPositiveClickListener(ADSClickListener);
				ads.show();
			}
		}
		
		@Override
		protected void onFailure() {
			showmsg("抢答失败~");
		}
	}
	
	class ProcessQues extends AbstractAsyncTask<String, Boolean>{
		private QuesInfoPage resPage = null;
		
		public ProcessQues(Activity activity) {
			super(activity, "加载中", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String recentId = null;
			// Only a non-empty existing page supplies a recent id. Otherwise the request goes out
			// with recent_id null.
			if( m_QuesPage != null && !m_QuesPage.isEmpty() ){
				recentId = m_QuesPage.getRecentId();
			}
	        QuesSParams qsp = new QuesSParams();
	        qsp.recent_id = recentId;
	        // Restricts the query to reward questions with status 1.
	        qsp.is_reward = 1;
	        qsp.status = 1;
	        //未被回答的问题
	        qsp.has_answerer = 0;
	        
	        resPage = m_AskService.getQuesList(qsp);
			return resPage != null;
		}

		@Override
		protected void onSuccess() {
			// With a page already held, the new items are appended and the paging counters are
			// overwritten. For example, 20 held items plus 10 fetched leaves 30, with currPage
			// taken from the reply.
			if( m_QuesPage != null ){
				m_QuesPage.addDatas(resPage.datas);
				m_QuesPage.currPage = resPage.currPage;
				m_QuesPage.totalPage = resPage.totalPage;
				m_QuesPage.totalCount = resPage.totalCount;
			} else {
				m_QuesPage = resPage;
			}
			// Hands the merged list to the adapter, which redraws the rows.
			m_QuesAdapter.setData(m_QuesPage.datas);
		}
		
		@Override
		protected void onFailure() {
			if( m_QuesPage != null ){
				if( m_QuesPage.isEmpty() ){
				}
			}
		}
		
		@Override
		protected void onFinish() {
			super.onFinish();
			// Stops the pull-to-refresh indicator once the task finishes.
			m_RefreshListView.finishRefreshing();
		}
	}


	@Override
	public void onLoadMore(ListView listView) {
		// m_QuesPage is kept as it is, so this load sends the current recent id and appends to the
		// list.
		new ProcessQues(this).execute(new String[0]);
	}

	@Override
	public void onSildingBack() {
	}

}
