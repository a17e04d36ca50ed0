/*
 * Feeds FanggoIntentService what the push SDK would deliver: a client id through
 * onReceiveClientId, and pass-through messages through onReceiveMessageData built by push from a
 * JSON payload. The client id is stored in push_tokens with the user and the device, and is sent
 * again only when the login changes. A message refreshes the current user, sends two broadcasts
 * when someone is logged in, and posts a notification whose tap target depends on info.actions,
 * pid and login. Empty or unparsable payloads post nothing. The helpers read Robolectric's shadows
 * of the application's notification manager and broadcasts.
 */
package com.elvaren.fanggo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.ui.AllQuesActivity;
import com.elvaren.fanggo.ui.EditSolverActivity;
import com.elvaren.fanggo.ui.MainActivity;
import com.elvaren.fanggo.ui.MyMsgCenterActivity;
import com.elvaren.fanggo.ui.NMyBalanceActivity;
import com.elvaren.fanggo.ui.QuesDetailActivity;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the push SDK hands to FanggoIntentService (the client id, pass-through messages). The
 * push service is not rebuilt, so each test hands the service what the SDK would.
 */
public class PushTest extends AppTest {

    @Test
    public void clientIdGoesToTheServerWithTheUser() {
        logIn("13800000004");
        // create runs only the service's onCreate. The SDK callbacks are then called directly,
        // with the service passed as their context.
        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();
        service.onReceiveClientId(service, "cid-chen");

        JSONObject row = m_Backend.getStore().find("push_tokens", "cid", "cid-chen");
        assertEquals("u_chen", row.optString("user_token"));
        // The device token stored with the client id is the data source's device id.
        assertEquals(dataSource().getDeviceId(), row.optString("device_token"));
    }

    @Test
    public void messageRefreshesTheUserAndPostsANotificationWhoseTapOpensTheQuestion() throws Exception {
        logIn("13800000001");
        // The user is renamed in the store before the push, so the test can see that the push
        // reloaded the current user from the server.
        m_Backend.getStore().user("u_lee").put("realname", "李明明");

        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();
        // The body becomes the notification text. The action questions with pid 1001 makes the tap
        // open that question's detail.
        push(service, "{\"body\":\"您的问题有了新回答\",\"info\":{\"actions\":\"questions\",\"pid\":\"1001\"}}");

        assertEquals("李明明", dataSource().getService(SystemService.class).getCurrUser().realname);
        // Exactly two broadcasts go out: MainActivity's message-received one and the user-state
        // change.
        assertEquals(2, broadcasts().size());
        assertTrue(broadcasts().contains(MainActivity.FILTER_MSG_RECEIVE_RESULT));
        assertTrue(broadcasts().contains(FragmentBaseActivity.FILTER_USER_STATE_CHANGE_RESULT));

        Notification n = notification();
        assertEquals("您的问题有了新回答", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("its channel exists, or Android 8+ drops it", notificationManager().getNotificationChannel(n.getChannelId()));

        // The tap: the pending intent starts the question's detail, which loads it from the server.
        n.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuesDetailActivity.class.getName(), tap.getComponent().getClassName());
        QuesDetailActivity detail = Robolectric.buildActivity(QuesDetailActivity.class, tap).setup().get();
        TextView content = detail.findViewById(R.id.tv_ques_content);
        // Polls up to 100 times, sleeping 50 ms and idling the main looper each round, so it gives
        // up after about 5 seconds while the detail loads asynchronously.
        for (int i = 0; i < 100 && content.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(m_Backend.getStore().question(1001).optString("content"), content.getText().toString());
    }

    @Test
    public void eachActionOpensItsScreenAndWithoutLoginOnlyQuestionsOpenOne() throws Exception {
        // Nobody has logged in yet, so the service runs logged out.
        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();
        // Logged out: no broadcasts; the notification shows, but only a question push opens a screen.
        assertNull(tapOf(service, "user_wallet", ""));
        assertNull(tapOf(service, "user_profile", ""));
        assertNull(tapOf(service, "user_msg_list", ""));
        // With an empty pid, a questions push opens the all-questions list rather than a detail
        // page.
        assertEquals(AllQuesActivity.class.getName(), tapOf(service, "questions", ""));
        assertTrue(broadcasts().isEmpty());

        logIn("13800000001");
        // The upper-case USER_WALLET still maps to the balance screen, so actions are matched
        // without regard to case.
        assertEquals(NMyBalanceActivity.class.getName(), tapOf(service, "USER_WALLET", ""));
        assertEquals(EditSolverActivity.class.getName(), tapOf(service, "user_profile", ""));
        assertEquals(AllQuesActivity.class.getName(), tapOf(service, "questions", ""));
        assertEquals(MyMsgCenterActivity.class.getName(), tapOf(service, "user_msg_list", ""));
        // An action that matches nothing falls back to the message center.
        assertEquals(MyMsgCenterActivity.class.getName(), tapOf(service, "something_else", ""));
    }

    @Test
    public void emptyOrMalformedPayloadPostsNoNotification() throws Exception {
        logIn("13800000001");
        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();

        // A message with no payload set posts nothing and sends no broadcasts.
        service.onReceiveMessageData(service, new GTTransmitMessage());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertTrue("an empty payload is dropped before anything else", broadcasts().isEmpty());

        // Unlike the empty message, this non-empty payload passes the first check, then fails to
        // parse and posts no notification.
        push(service, "not json");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals("the broadcasts go out before the payload is parsed", 2, broadcasts().size());
    }

    @Test
    public void payloadWithoutInfoShowsItsBodyInANotificationThatCanBeSwipedAway() {
        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();
        // No login in this test; the body alone is enough for a notification.
        push(service, "{\"body\":\"系统维护通知\"}");

        Notification n = notification();
        assertEquals("系统维护通知", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The flags masked with FLAG_ONGOING_EVENT are 0 only when that bit is clear.
        assertEquals("not ongoing", 0, n.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void clientIdIsSentWithoutUserOnceAndAgainAfterLogin() {
        FanggoIntentService service = Robolectric.buildService(FanggoIntentService.class).create().get();
        // Logged out, the stored row has an empty user token.
        service.onReceiveClientId(service, "cid-1");
        List<JSONObject> tokens = m_Backend.getStore().table("push_tokens");
        assertEquals("", tokens.get(0).optString("user_token"));

        // The same client id, device and login key are not sent again.
        tokens.clear();
        service.onReceiveClientId(service, "cid-1");
        assertTrue(tokens.isEmpty());

        // A new login key is: the client id is bound to the user.
        logIn("13800000001");
        // After login the same client id is sent again, now bound to the logged-in user's token.
        service.onReceiveClientId(service, "cid-1");
        assertEquals("u_lee", m_Backend.getStore().find("push_tokens", "cid", "cid-1").optString("user_token"));
    }

    /** Hands the service a pass-through message with this payload, as the push SDK would. */
    private static void push(FanggoIntentService service, String payload) {
        GTTransmitMessage msg = new GTTransmitMessage();
        // The payload is handed over as UTF-8 bytes, which carry the non-ASCII body texts used in
        // these tests.
        msg.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        service.onReceiveMessageData(service, msg);
    }

    /** Pushes a message with this action and pid; the class its notification's tap opens, or null. */
    private static String tapOf(FanggoIntentService service, String actions, String pid) throws Exception {
        // The body repeats the action so each notification can be matched to the push that made
        // it. For example, user_wallet with an empty pid sends body user_wallet and info {actions:
        // user_wallet, pid: ""}.
        push(service, new JSONObject().put("body", actions).put("info", new JSONObject().put("actions", actions).put("pid", pid)).toString());
        Notification n = notification();
        assertEquals(actions, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A null contentIntent means the tap opens nothing. Otherwise the class is read from the
        // intent saved in the PendingIntent's shadow.
        return n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // The text check in tapOf after each push relies on every new notification replacing the
        // one posted under id 0.
        return shadowOf(notificationManager()).getNotification(0);
    }

    private static List<String> broadcasts() {
        // Collects the action of every broadcast the application has sent, in order, so tests can
        // count them or check membership.
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }
}
