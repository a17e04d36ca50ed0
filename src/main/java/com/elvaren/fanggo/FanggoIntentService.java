/*
 * Receives Getui push callbacks and turns each transmitted payload into a system notification.
 * onReceiveClientId uploads the push client id through UserService, and onReceiveMessageData
 * converts the payload to text and hands it to noticeMsg. When a user is logged in, noticeMsg
 * first refreshes that user's info and sends two broadcasts. It then parses the payload as JSON
 * and uses info.actions to pick the activity the notification opens. The remaining callbacks only
 * log.
 */
package com.elvaren.fanggo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.ui.AllQuesActivity;
import com.elvaren.fanggo.ui.EditSolverActivity;
import com.elvaren.fanggo.ui.MainActivity;
import com.elvaren.fanggo.ui.MyMsgCenterActivity;
import com.elvaren.fanggo.ui.NMyBalanceActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FanggoIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.e("GTIntentService", "onReceiveServicePid -> ;"+ System.currentTimeMillis());
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        // The payload is converted to a string, and noticeMsg returns at once if that string is
        // empty.
        String ret = Misc.toString(gtTransmitMessage.getPayload());
        Log.e("GTIntentService", "GTTransmitMessage -> ;"+ret);
        noticeMsg(ret);
    }

    @Override
    public void onReceiveClientId(Context context, String s) {
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + s);
        // The upload happens only when the application is a FanggoApplication with a UserService;
        // otherwise the client id is only logged.
        Application app = getApplication();
        if (app instanceof FanggoApplication) {
            FanggoApplication myApp = (FanggoApplication) app;
            UserService userService = myApp.getDataSource().getService(UserService.class);
            if (userService != null) {
                userService.uploadGetuiClientId(s);
            }
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {
        Log.e("GTIntentService", "onReceiveClientId -> online = " +b +";"+System.currentTimeMillis());
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        Log.e("GTIntentService", "msg -> ;"+ System.currentTimeMillis());
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
        Log.e("GTIntentService", "msg -> ;"+ System.currentTimeMillis());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
        Log.e("GTIntentService", "msg -> ;"+ System.currentTimeMillis());
    }

    /**
     * Channel id used by both the builder and the channel created on Android 8 and later, so the
     * two must match.
     */
    static String CHANNEL = "CHANNEl_GETUI";

    /**
     * The four action values below are compared case-insensitively with info.actions.
     */
    static String PUSH_ACTIONS_BALANCE = "user_wallet";

    static String PUSH_ACTIONS_USERINFO = "user_profile";

    static String PUSH_ACTIONS_QUES = "questions";

    static String PUSH_ACTIONS_MSGCENTER = "user_msg_list";

    void noticeMsg(String msg) {
        if(Misc.isEmpty(msg)) {
            return;
        }

        Application app = getApplication();

        // isLogin stays false when the application is not a FanggoApplication, so then only the
        // questions action gets a tap target.
        boolean isLogin = false;
        if (app instanceof FanggoApplication) {
            SystemService ss = ((FanggoApplication)app).getDataSource().getService(SystemService.class);
            // A user counts as logged in when the current user is non-null.
            isLogin = !(ss.getCurrUser() == null);
            if(isLogin) {
                ss.updateLoginUserInfo();
                // 通知：系统消息
                Intent intent = new Intent();
                intent.setAction(MainActivity.FILTER_MSG_RECEIVE_RESULT);
                sendBroadcast(intent);
                // 通知用户状态改变
                Intent intent2 = new Intent();
                intent2.setAction(FragmentBaseActivity.FILTER_USER_STATE_CHANGE_RESULT);
                sendBroadcast(intent2);
            }
        }

        try{
            Context ctx = getApplicationContext();
            NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(ctx, CHANNEL);

            // Malformed JSON throws here and is swallowed by the empty catch, so no notification
            // is shown.
            JSONObject obj = new JSONObject(msg);
            String body = obj.optString("body");
            JSONObject info = obj.optJSONObject("info");
            // A missing info object becomes an empty one, so actions reads as "" and falls through
            // to the system-message branch; for example {"body":"hi"} opens MyMsgCenterActivity
            // when logged in.
            if (info == null) {
                info = new JSONObject();
            }
            String actions = info.optString("actions");

            //获取一个Notification构造器
            mBuilder.setAutoCancel(true)
                    // 点击后让通知将消失
                    .setSmallIcon(R.drawable.icon)
                            // 设置状态栏里面的图标（小图标）
                    .setDefaults(1)
                            // 设置默认的提示音
                    .setTicker(body)
                            // 设置显示的提示文字
                    .setContentTitle("宅问")
                            // 设置显示的标题
                    .setContentText(body)
                            // 消息的详细内容
                    .setOngoing(false);

            // The intent stays null when the chosen branch needs a login and no user is present;
            // the notification is then posted without a content intent.
            Intent intent = null;
            if(PUSH_ACTIONS_BALANCE.equalsIgnoreCase(actions)) {
                if(isLogin) {
                    // 我的钱包消息
                    intent = new Intent(ctx, NMyBalanceActivity.class);
                }
            } else if(PUSH_ACTIONS_USERINFO.equalsIgnoreCase(actions)) {
                // 我的信息
                if(isLogin) {
                    intent = new Intent(ctx, EditSolverActivity.class);
                }
            } else if(PUSH_ACTIONS_QUES.equalsIgnoreCase(actions)) {
                // 问题消息
                String pid = info.optString("pid");
                // With no pid the question list opens; otherwise the detail screen receives the
                // pid as the "quesId" extra.
                if(Misc.isEmpty(pid)) {
                    intent = new Intent(ctx, AllQuesActivity.class);
                } else {
                    intent = new Intent(ctx, QuesDetailActivity.class);
                    intent.putExtra("quesId", pid);
                }
            } else {
                // 系统消息
                if(isLogin) {
                    intent = new Intent(ctx, MyMsgCenterActivity.class);
                }
            }

            if(intent != null) {
                // A fixed request code with FLAG_CANCEL_CURRENT cancels the previous pending
                // intent, so only the latest push's extras are delivered.
                PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }

            // 获取通知管理器对象
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8+ drops a notification whose channel was never created
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so calling this on
                // every push is allowed.
                mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "宅问", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The fixed id 0 makes each new push replace the previous notification instead of
            // stacking.
            mNotificationManager.notify(0, mBuilder.build());
        } catch (JSONException e) {
        }
    }
}
