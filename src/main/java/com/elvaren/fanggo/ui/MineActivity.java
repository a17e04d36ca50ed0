/*
 * Builds the personal "me" tab. It shows either a logged-out prompt or the user's name, avatar,
 * counters and one status-dependent action button, and sends taps on its rows to other screens.
 * initPage is the only renderer: onCreate, onResume, the login-change receiver, the user-info
 * refresh task and activity results all end by calling it, so the view is redrawn from m_LoginUser
 * each time. The receiver and onResume share the m_LoginChange flag, so a change that arrives
 * while another screen is in front is redrawn on return. The avatar comes from a memory cache
 * keyed by the MD5 of its URL, or else is fetched through AsyncImage with this class as the
 * listener that downloads, stores and caches it.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.MyTabActivity;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.AlertDialog;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.user.vo.WalletPageVo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 我
 */
public class MineActivity extends FragmentBaseActivity implements MyTabActivity.SubActivity, View.OnClickListener,
        AsyncImage.OnAsyncListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each value
     * is distinct, so the result handler can tell which screen returned; REQUEST_LOGIN is also the
     * code every login redirect in this class uses.
     */
    public static int REQUEST_LOGIN = 1;
    public static int REQUEST_ABOUT = 2;
    public static int REQUEST_APPLY = 3;
    public static int REQUEST_EDIT = 4;
    public static int REQUEST_PLEAD = 5;

    private LayoutInflater m_Inflater;
    /**
     * Set by m_LoginChangeReciver when a login-state broadcast arrives while this activity is not
     * in front. onResume redraws and resets it to false, so one broadcast causes at most one
     * deferred redraw.
     */
    boolean m_LoginChange = false;
    /**
     * Set to null at each point where the logged-in account may have changed: the logged-out
     * branch of initPage, a successful login result and the deferred redraw in onResume.
     */
    WalletPageVo m_WalletPage;
    CircleImageView m_ImgIcon;
    View m_VLogin;
    View m_VMyQues;
    View m_VMyMeetExpert;
    View m_VMyAnswer;
    View m_VMyAppoint;
    View m_VAboutPd;
    View m_VMyKeep;
    View m_VFollowExp;
    View m_VMyWallet;
    View m_VMyCard;
    TextView m_TvUserName;
    TextView m_TvSolveCount;
    TextView m_TvFansCount;
    TextView m_TvIncome;
    ImageButton m_BtnBack;
    TextView m_BtnOperate;
    TextView m_TvBalance;
    ImageView m_BtnMsg;


    /**
     * The order matters. initPageWidget must run before initPage, because initPage writes into the
     * widget fields and m_Res. The receiver is registered after the first render. If a user is
     * logged in, a refresh task then reloads the user and renders again on success.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine);
        this.m_Inflater = getLayoutInflater();
        initPageWidget();
        initPage();
        // Paired with unregisterReceiver in onDestroy, so each creation registers the receiver
        // once and each destruction removes it.
        registerReceiver(m_LoginChangeReciver, new IntentFilter(FILTER_USER_STATE_CHANGE_RESULT));
        // Logged-out users get only the local render and no refresh task.
        if (hasLogin()) {
            new ProcessUpdateUserInfo(this).execute();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver field is set when the object is built and is not reassigned in this class,
        // so this removes the registration made in onCreate.
        if (m_LoginChangeReciver != null) {
            unregisterReceiver(m_LoginChangeReciver);
        }
    }

    /**
     * Public entry that re-renders the page from the current login state, exactly as initPage
     * does.
     */
    public void updatePageView() {
        initPage();
    }

    protected void onResume() {
        super.onResume();
        // The message dot is recomputed from the user service's temporary message count on every
        // resume, so it follows changes made while other screens were in front.
        if (m_UserService.getTempMsgCount().isShowTips()) {
            findViewById(R.id.tv_msg_dot).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_msg_dot).setVisibility(View.GONE);
        }
        // Consumes the deferred login change from the receiver: it drops the wallet data, clears
        // the flag and then redraws.
        if (m_LoginChange) {
            m_WalletPage = null;
            m_LoginChange = false;
            initPage();
        }
    }

    /**
     * Looks each widget up once and makes this activity the click listener for the rows, the
     * operate button and the message button; onClick tells them apart. It also sets m_Res, which
     * initPage and onActivityResult use for colors and drawables, so it must run before either.
     */
    private void initPageWidget() {
        this.m_Res = getResources();
        this.m_BtnBack = findViewById(R.id.btnBackOff);
        this.m_ImgIcon = findViewById(R.id.user_icon);
        this.m_VLogin = findViewById(R.id.lv_unlogin);
        this.m_VLogin.setOnClickListener(this);
        this.m_VMyQues = findViewById(R.id.lv_my_ques);
        this.m_VMyQues.setOnClickListener(this);
        this.m_VMyMeetExpert = findViewById(R.id.lv_my_meet_expert);
        this.m_VMyMeetExpert.setOnClickListener(this);
        this.m_VMyAnswer = findViewById(R.id.lv_my_answer);
        this.m_VMyAnswer.setOnClickListener(this);
        this.m_VMyAppoint = findViewById(R.id.lv_my_appoint);
        this.m_VMyAppoint.setOnClickListener(this);
        this.m_VMyKeep = findViewById(R.id.lv_my_keep);
        this.m_VMyKeep.setOnClickListener(this);
        this.m_VFollowExp = findViewById(R.id.lv_follow_exp);
        this.m_VFollowExp.setOnClickListener(this);
        this.m_VMyWallet = findViewById(R.id.lv_my_wallet);
        this.m_VMyWallet.setOnClickListener(this);
        this.m_VAboutPd = findViewById(R.id.lv_about_pd);
        this.m_VAboutPd.setOnClickListener(this);
        this.m_BtnOperate = findViewById(R.id.btn_operate);
        this.m_BtnOperate.setOnClickListener(this);
        this.m_TvUserName = findViewById(R.id.tv_user_name);
        this.m_TvSolveCount = findViewById(R.id.tv_solve_count);
        this.m_TvFansCount = findViewById(R.id.tv_fans_count);
        this.m_TvIncome = findViewById(R.id.tv_income);
        this.m_TvBalance = findViewById(R.id.tv_my_balance);
        this.m_BtnMsg = findViewById(R.id.btn_msg);
        this.m_BtnMsg.setOnClickListener(this);
        this.m_VMyCard = findViewById(R.id.lv_my_card);
        this.m_VMyCard.setOnClickListener(this);
    }


    /**
     * Re-renders from hasLogin() and m_LoginUser and keeps no state of its own apart from clearing
     * m_WalletPage when logged out, so it can be called any number of times. It may start a new
     * avatar download on each call while the image is not yet cached.
     */
    private void initPage() {

        View vLogin = findViewById(R.id.lv_unlogin);
        View vHadLogin = findViewById(R.id.lv_hadlogin);
        View vCountTabs = findViewById(R.id.lv_count_tabs);
        View vNavbar = findViewById(R.id.lv_navbar);

        // The wallet row shows the user's available balance, and nothing when logged out.
        String availableBalance = hasLogin() ? m_LoginUser.available_balance : "";
        m_TvBalance.setText(availableBalance);

        if (hasLogin()) {
            vLogin.setVisibility(View.GONE);
            vHadLogin.setVisibility(View.VISIBLE);
            vNavbar.setVisibility(View.GONE);

            TextView tvMyAnswer = findViewById(R.id.tv_my_answer);
            TextView tvMyAppoint = findViewById(R.id.tv_my_appoint);

            if (m_LoginUser != null) {
                this.m_TvUserName.setText(m_LoginUser.getShowName());
                // The cache key is the MD5 of the avatar URL, the same key asyncImage uses with
                // putCache. Once a download has finished, later renders take the bitmap from
                // memory.
                Bitmap bm = getCache(Misc.md5Hash(m_LoginUser.avatar));
                if (bm != null) {
                    this.m_ImgIcon.setImageBitmap(bm);
                } else {
                    // Cache miss: the loader gets this activity as listener, and asyncImage and
                    // onloaded below fetch and show the image.
                    AsyncImage imgLoader = new AsyncImage(this, m_LoginUser.avatar, m_ImgIcon);
                    imgLoader.setListener(this);
                    imgLoader.execute();
                }

                // Status 1 hides the counters. Any other value, including ones outside 1 to 3,
                // shows them as plain text built by string concatenation; for example a
                // solve_count of 12 becomes "12".
                if (1 == m_LoginUser.account_status) {
                    vCountTabs.setVisibility(View.GONE);
                } else {
                    vCountTabs.setVisibility(View.VISIBLE);
                    m_TvSolveCount.setText(m_LoginUser.solve_count + "");
                    m_TvFansCount.setText(m_LoginUser.follower_count + "");
                    m_TvIncome.setText(m_LoginUser.total_income + "");
                }

                // The action button's label, text color and background follow account_status, and
                // within each status the review fields. answererOperate repeats the same branches
                // to decide what a tap does. The gray border style goes with waiting labels and
                // the main-color style with available actions. A status outside 1 to 3 leaves the
                // button as it was last drawn.
                if (1 == m_LoginUser.account_status) {
                    vCountTabs.setVisibility(View.GONE);
                    tvMyAnswer.setTextColor(m_Res.getColor(R.color.col_second));
                    tvMyAppoint.setTextColor(m_Res.getColor(R.color.col_second));
                    // user
                    if (m_LoginUser.user_info_check == 2) {
                        // 待审核 提交成为答主
                        m_BtnOperate.setText("等待审核");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.col_second));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
                    } else if (m_LoginUser.auth_status == 2) {
                        m_BtnOperate.setText("认证中");
                        //资料认证
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.col_second));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
                    } else {
                        // Nothing is under review, so the button offers "申请答主" (apply to become a
                        // solver). answererOperate opens ApplySolverActivity for this state.
                        m_BtnOperate.setText("申请答主");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.white));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                    }
                } else if (2 == m_LoginUser.account_status) {
                    // lock
                    vCountTabs.setVisibility(View.VISIBLE);
                    // A frozen account gets "（冻结）" (frozen) added to its name. A
                    // user_unblock_check of 1 means an appeal is already in progress, so the
                    // button shows a waiting label instead of the appeal action.
                    this.m_TvUserName.setText(m_LoginUser.getShowName() + "（冻结）");
                    if (1 == m_LoginUser.user_unblock_check) {
                        m_BtnOperate.setText("申诉处理中");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.col_second));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
                    } else {
                        m_BtnOperate.setText("申诉");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.white));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                    }
                } else if (m_LoginUser.account_status == 3) {
                    // solver
                    vCountTabs.setVisibility(View.VISIBLE);
                    // Solvers get col_first on the answer and appointment labels, where plain
                    // users get col_second.
                    tvMyAnswer.setTextColor(m_Res.getColor(R.color.col_first));
                    tvMyAppoint.setTextColor(m_Res.getColor(R.color.col_first));
                    // For solvers the pending-review value of user_info_check is 1, while for
                    // plain users it is 2. Both waiting branches here show the same label, "等待审核".
                    if (m_LoginUser.user_info_check == 1) {
                        // 待审核 编辑答主
                        m_BtnOperate.setText("等待审核");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.col_second));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
                    } else if (m_LoginUser.auth_status == 2) {
                        //资料认证
                        m_BtnOperate.setText("等待审核");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.col_second));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.style_bg_border_gray));
                    } else {
                        m_BtnOperate.setText("修改资料");
                        m_BtnOperate.setTextColor(m_Res.getColor(R.color.white));
                        m_BtnOperate.setBackground(m_Res.getDrawable(R.drawable.fg_style_btn_maincolor));
                    }
                }
            }
        } else {
            // Logged out: shows the login prompt and navbar, hides the counters and drops any
            // wallet data.
            vHadLogin.setVisibility(View.GONE);
            vLogin.setVisibility(View.VISIBLE);
            vCountTabs.setVisibility(View.GONE);
            vNavbar.setVisibility(View.VISIBLE);

            m_WalletPage = null;
        }
    }

    public void onClick(View v) {
        // The login row is matched by comparing it with the stored view and the other views by id.
        // Each branch runs at most one navigation helper.
        if (m_VLogin.equals(v)) {
            goToLoginWithCode(REQUEST_LOGIN);
        } else if (v.getId() == R.id.lv_about_pd) {
            gotoAboutPdWithCode(REQUEST_ABOUT);
        } else if (v.getId() == R.id.btn_operate) {
            answererOperate();
        } else if (v.getId() == R.id.lv_my_ques) {
            goMyQuesView();
        } else if (v.getId() == R.id.lv_my_answer) {
            goMyAnswerView();
        } else if (v.getId() == R.id.lv_my_keep) {
            goMyFavsView();
        } else if (v.getId() == R.id.lv_follow_exp) {
            goMyFollowView();
        } else if (v.getId() == R.id.btn_msg) {
            goMsgCenter();
        } else if (v.getId() == R.id.lv_my_wallet) {
            goMyBalance();
        } else if (v.getId() == R.id.lv_my_card) {
            goMyCard();
        }
    }


    /**
     * Mirrors the button states drawn by initPage. In a waiting state it only shows a "submitted,
     * please wait for review" message. Otherwise it opens the apply, appeal or edit screen for a
     * result, and an OK result re-renders. It does nothing when logged out or when the status is
     * outside 1 to 3.
     */
    private void answererOperate() {
        if (hasLogin() && m_LoginUser != null) {
            if (1 == m_LoginUser.account_status) {
                // user operate
                if (m_LoginUser.user_info_check == 2) {
                    String msg = "资料已提交，请耐心等待系统审核";
                    showmsg(msg);
                } else {
                    if (m_LoginUser.auth_status == 2) {
                        //资料认证
                        String msg = "资料已提交，请耐心等待系统审核";
                        showmsg(msg);
                    } else {
                        Intent intent = new Intent(this, ApplySolverActivity.class);
                        startActivityForResult(intent, REQUEST_APPLY);
                    }
                }
            } else if (2 == m_LoginUser.account_status) {
                // lock operate
                if (1 == m_LoginUser.user_unblock_check) {
                    String msg = "申诉已提交，请耐心等待系统审核";
                    showmsg(msg);
                } else {
                    Intent intent = new Intent(this, PleadActivity.class);
                    startActivityForResult(intent, REQUEST_PLEAD);
                }
            } else if (m_LoginUser.account_status == 3) {
                // solver operate
                if (m_LoginUser.user_info_check == 1) {
                    String msg = "资料已提交，请耐心等待系统审核";
                    showmsg(msg);
                } else {
                    if (m_LoginUser.auth_status == 2) {
                        //资料认证
                        String msg = "资料已提交，请耐心等待系统审核";
                        showmsg(msg);
                    } else {
                        Intent intent = new Intent(this, EditSolverActivity.class);
                        startActivityForResult(intent, REQUEST_EDIT);
                    }
                }
            }
        }
    }

    /**
     * Opens the about screen for a result; onActivityResult re-renders only when it returns
     * RESULT_OK.
     */
    protected void gotoAboutPdWithCode(int code) {
        Intent intent = new Intent(this, AboutPdActivity.class);
        startActivityForResult(intent, code);
    }

    /**
     * super is not called, so the default back handling does not run here. Instead it broadcasts a
     * tab-change request with tabIndex 0 on MainActivity's filter action.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("tabIndex", 0);
        intent.setAction(MainActivity.FILTER_TAB_CHANGE_RESULT);
        sendBroadcast(intent);
    }

    /**
     * For every code except login, the page re-renders only on RESULT_OK. A login result first
     * resets the avatar to the default icon whatever the outcome. On success it then clears the
     * wallet data and re-renders, which may load the new user's avatar.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_LOGIN == requestCode) {
            m_ImgIcon.setImageDrawable(m_Res.getDrawable(R.drawable.icon));
            if (RESULT_OK == resultCode) {
                m_WalletPage = null;
                loginSuccess();
            }
        } else if (REQUEST_ABOUT == requestCode) {
            if (RESULT_OK == resultCode) {
                initPage();
            }
        } else if (REQUEST_APPLY == requestCode) {
            if (RESULT_OK == resultCode) {
                initPage();
            }
        } else if (REQUEST_EDIT == requestCode) {
            if (RESULT_OK == resultCode) {
                initPage();
            }
        } else if (REQUEST_PLEAD == requestCode) {
            if (RESULT_OK == resultCode) {
                initPage();
            }
        }
    }

    private void loginSuccess() {
        initPage();
    }


    /* --------------------------------------- image load */
    public Bitmap asyncImage(Object... params) {
        // Reads params[0] as the image URL. The whole stream is saved in the image factory under
        // the URL's MD5 key, read back as a bitmap and put in the memory cache under the same key
        // that initPage checks. A malformed URL or an I/O error is printed and returns null.
        String mImgUrl = (String) params[0];
        try {
            Bitmap bm = null;
            String key = Misc.md5Hash(mImgUrl);
            URL url = new URL(mImgUrl);
            m_DataSource.getImageFactory().save(key, url.openStream());
            bm = m_DataSource.getImageFactory().load(key);
            if (bm != null) {
                putCache(key, bm);
            }
            return bm;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onloaded(Bitmap result, Object... params) {
        // Reads the target view from params[1]. A null bitmap or a null view leaves the current
        // image, such as the default icon, in place.
        ImageView ImageView = (ImageView) params[1];
        if (result != null && ImageView != null) {
            ImageView.setImageBitmap(result);
        }
    }

    private void goMyQuesView() {
        // Like the other go helpers, a logged-out tap opens login with REQUEST_LOGIN instead of
        // the screen. After a successful login onActivityResult only re-renders, so the user has
        // to tap again.
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, MyQuesActivity.class);
        startActivity(intent);
    }

    private void goMyAnswerView() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        // msg starts as the frozen-account text. A non-null msg means a dialog, posTxt chooses
        // between a one-button and a two-button dialog, and dialogMode chooses the positive
        // action. For example, status 1 with auth_status 0 gives the "become a solver" text, the
        // "开通答主" button and mode 1, so the positive button opens ApplySolverActivity. Status 2
        // with user_unblock_check 1 keeps the frozen text in a one-button dialog. Status 3 or any
        // other value sets msg to null before the checks below.
        int dialogMode = 0;
        int id = m_LoginUser.account_status;
        String msg = "你的账号被冻结了！冻结期间，无法回答。";
        String posTxt = null;
            if (id == 1) {
                if (m_LoginUser.auth_status == 2) {
                    msg = "资料认证中，审核认证通过后才能回答问题哦！";
                } else {
                    msg = "开通认证成为答主，才能回答问题哦！";
                    posTxt = "开通答主";
                    dialogMode = 1;
                }
            } else if (2 == m_LoginUser.account_status) {
                if (1 != m_LoginUser.user_unblock_check) {
                    posTxt = "申请解冻";
                    dialogMode = 2;
                }
            } else {
                msg = null;
            }

            if (Misc.isEmpty(msg)) {
                Intent intent = new Intent(this, MyAnswerActivity.class);
                startActivity(intent);
            } else if (Misc.isEmpty(posTxt)) {
                new AlertDialogSingle(this, "温馨提示", msg).show();
            } else {
                AlertDialog dialog = new AlertDialog(this, "温馨提示", msg);
                dialog.setPostiveText(posTxt);
                dialog.setNegativeText("我知道了");
                if (1 == dialogMode) {
                    dialog.setOnPositiveClickListener(ApplyListener);
                } else if (2 == dialogMode) {
                    dialog.setOnPositiveClickListener(PleadListener);
                }
                dialog.show();
            }
    }

    /**
     * Reloads the logged-in user through m_SystemService on a background task created with a
     * loading message. doInBackground always returns true. onSuccess re-renders from the refreshed
     * user, and onFailure does nothing, which leaves the earlier render on screen.
     */
    private class ProcessUpdateUserInfo extends AbstractAsyncTask<String, Boolean> {
        public ProcessUpdateUserInfo(Activity context) {
            super(context, "加载中...", true, true);
        }

        protected Boolean doInBackground(String... strUserCode) {
            m_SystemService.updateLoginUserInfo();
            return true;
        }

        protected void onSuccess() {
            initPage();
        }

        protected void onFailure() {
        }
    }

    private void goMyFavsView() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, MyFavActivity.class);
        startActivity(intent);
    }

    private void goMyFollowView() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, MyFollowActivity.class);
        startActivity(intent);
    }

    private void goMsgCenter() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, MyMsgCenterActivity.class);
        startActivity(intent);
    }

    private void goMyBalance() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, NMyBalanceActivity.class);
        startActivity(intent);
    }
    private void goMyCard() {
        if (!hasLogin()) {
            goToLoginWithCode(REQUEST_LOGIN);
            return;
        }
        Intent intent = new Intent(this, MyVisitingCardActivity.class);
        startActivity(intent);
    }


    /**
     * Positive action of the frozen-account dialog in goMyAnswerView. It dismisses the dialog and
     * opens the appeal screen with REQUEST_PLEAD, so an OK result re-renders the page.
     */
    public final AlertDialog.OnPositiveClickListener PleadListener = new AlertDialog.OnPositiveClickListener() {
        public void onPositiveClick(View which, AlertDialog dialog) {
            dialog.dismiss();
            Intent intent = new Intent(MineActivity.this, PleadActivity.class);
            startActivityForResult(intent, REQUEST_PLEAD);
        }
    };

    /**
     * Positive action of the "become a solver" dialog in goMyAnswerView. It dismisses the dialog
     * and opens the application screen with REQUEST_APPLY, whose OK result re-renders the page.
     */
    public final AlertDialog.OnPositiveClickListener ApplyListener = new AlertDialog.OnPositiveClickListener() {
        public void onPositiveClick(View which, AlertDialog dialog) {
            dialog.dismiss();
            Intent intent = new Intent(MineActivity.this, ApplySolverActivity.class);
            startActivityForResult(intent, REQUEST_APPLY);
        }
    };

    /**
     * Receives FILTER_USER_STATE_CHANGE_RESULT broadcasts. It redraws at once if this activity is
     * in the foreground; otherwise it sets m_LoginChange and leaves the redraw to onResume.
     */
    BroadcastReceiver m_LoginChangeReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isForeground(MineActivity.this, MineActivity.class.getName())) {
                initPage();
            } else {
                m_LoginChange = true;
            }
        }
    };

    /**
     * The MyTabActivity.SubActivity callbacks below have empty bodies, so back presses, activity
     * results and new intents passed in through them do nothing in this class.
     */
    @Override
    public void disPatchOnBackPressed() {
    }

    @Override
    public void dispatchActivityResult(int reqCode, int resultCode, Intent data) {
    }

    @Override
    public void dispatchNewIntent(Intent intent) {
    }
}
