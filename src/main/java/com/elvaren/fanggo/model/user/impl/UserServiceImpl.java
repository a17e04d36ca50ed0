/*
 * Sends the user-account requests to the server and tracks unread-message state on the device.
 * Each request method builds a URL-encoded form POST, usually adds the login key from the system
 * service, sends it through the data source's transport, and turns the JSON "code" field into an
 * ApiStatus through ElvaRenApi.getState. After a successful login, the code fetches the profile
 * with getUserInfo, passes it to the system service, then runs updateUnreadMsg, which scans three
 * message lists and reports new ones through noticeMsgChange. The public shared preferences hold
 * per-user read and update times and push tokens, along with markers of the values last uploaded.
 * setSystemService has to be called before any method that reads m_SysService, because the
 * constructor sets only the data source.
 */
package com.elvaren.fanggo.model.user.impl;

import android.content.SharedPreferences;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.system.vo.TempMsgCount;
import com.elvaren.fanggo.model.user.UserService;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.elvaren.fanggo.model.user.vo.AnswererParams;
import com.elvaren.fanggo.model.user.vo.BaseMsgPage;
import com.elvaren.fanggo.model.user.vo.BaseMsgVo;
import com.elvaren.fanggo.model.user.vo.BlockInfo;
import com.elvaren.fanggo.model.user.vo.FollowingItemVo;
import com.elvaren.fanggo.model.user.vo.FollowingPage;
import com.elvaren.fanggo.model.user.vo.VisitingCard;
import com.elvaren.fanggo.model.user.vo.VisitingCardParams;
import com.elvaren.fanggo.model.user.vo.WalletPageVo;
import com.elvaren.fanggo.model.user.vo.WithdrawParams;
import com.elvaren.fanggo.model.user.vo.WithdrawResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServiceImpl implements UserService {

	/**
	 * Supplies the public shared preferences, the device id and the transport that every request
	 * in this class is sent through.
	 */
	DataSource m_DataSource;
	/**
	 * Supplies the current user and the stored login key; it stays null until setSystemService is
	 * called.
	 */
	SystemService m_SysService;
	/**
	 * Created lazily by getTempMsgCount and cleared by loginWeChat, so the counter can belong to a
	 * previous session until it is cleared.
	 */
	TempMsgCount m_TempMsgCount = null;

	public UserServiceImpl(DataSource dataSrc) {
		this.m_DataSource = dataSrc;
	}

	/**
	 * Call this before any method that reads m_SysService; otherwise those calls dereference null
	 * and throw a NullPointerException.
	 */
	public void setSystemService(SystemService sysService) {
		this.m_SysService = sysService;
	}

	/**
	 * Saves the current time as the moment the current user last read messages. With no current
	 * user it returns and commits nothing. The key is "lastmsg_read" plus the MD5 hash of the user
	 * token, so each account on the device keeps its own time. updateUnreadMsg skips messages
	 * created before this time.
	 */
	@Override
	public void markTmpMsgReaded() {
		SharedPreferences.Editor editor = m_DataSource.getPublicSttorage().edit();
		AnswererInfo ansInfo = m_SysService.getCurrUser();
		if (ansInfo == null) {
			return;
		}
		String keyToken = ansInfo.user_token;
		// Only an existing counter is updated, and getTempMsgCount is not used here, so no counter
		// is created just to be marked read.
		if (m_TempMsgCount != null) {
			m_TempMsgCount.readTempCount();
		}

		editor.putLong("lastmsg_read" + Misc.md5Hash(keyToken), System.currentTimeMillis()).commit();
	}

	/**
	 * 标注未读消息增加
	 */
	@Override
	public void noticeMsgChange(int unreadCount) {
		// Only a positive count has any effect. The count replaces tempCount rather than being
		// added to it, so calling with 1 twice still leaves 1. The counter is updated before the
		// current-user check, so it changes even when no user is logged in; the update time is
		// then not saved.
		if (unreadCount > 0) {
			getTempMsgCount().tempCount = unreadCount;
			SharedPreferences.Editor editor = m_DataSource.getPublicSttorage().edit();
			AnswererInfo ansInfo = m_SysService.getCurrUser();
			if (ansInfo == null) {
				return;
			}
			String keyToken = ansInfo.user_token;
			editor.putLong("lastmsg_update" + Misc.md5Hash(keyToken), System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Lazy getter: it builds the counter on first use and returns that same instance until
	 * loginWeChat sets the field back to null.
	 */
	@Override
	public TempMsgCount getTempMsgCount() {
		if (m_TempMsgCount != null) {
			return m_TempMsgCount;
		} else {
			m_TempMsgCount = new TempMsgCount();
		}
		return m_TempMsgCount;
	}

	/**
	 * Sends the mobile number, SMS code and API version. On a success code it reads login_key from
	 * the result, fetches the profile with that key, registers the login with the system service
	 * and refreshes unread state. The status returned comes only from the response code; a failed
	 * profile fetch passes a null profile on without changing the result.
	 */
	@Override
	public ApiStatus loginMobile(String mobile, String smsCode) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_MOBILE_LOGIN_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("mobile", String.valueOf(mobile)));
		nvps.add(new BasicNameValuePair("sms_code", String.valueOf(smsCode)));
		nvps.add(new BasicNameValuePair("version", String.valueOf(ElvaRenApi.API_VERSION)));

		// UrlEncodedFormEntity is always given UTF-8, which every Java runtime supports, so this
		// empty catch is not reached in practice; the same pattern recurs in each request below.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		// An empty response is reported as status -1 with a fixed message instead of throwing, so
		// callers always get an ApiStatus back.
		if (Misc.isEmpty(res)) {
			return ApiStatus.valueOf(-1, "登录失败");
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.optInt("code");
			// The status is mapped before the success branch, so a non-success code is returned
			// exactly as getState maps it and no login state is touched.
			ApiStatus tmpStatus = ElvaRenApi.getState(status);
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode) {

				JSONObject resultObj = jsonObj.optJSONObject("result");
				String login_key = resultObj.optString("login_key");

				AnswererInfo ansInfo = this.getUserInfo(login_key);
				m_SysService.markMobileLogin(login_key, ansInfo);
				// This runs after markMobileLogin. updateUnreadMsg returns early whenever
				// getCurrUser yields null.
				this.updateUnreadMsg();
			}
			return tmpStatus;
		} catch (JSONException e) {
			// A body that is not valid JSON becomes status -1 carrying the parser's message.
			return ApiStatus.valueOf(-1, e.getMessage());
		}

	}

	/**
	 * Fetches the profile using a login key passed in explicitly, because at login time the new
	 * key has not yet been handed to the system service. It returns null for an empty response, a
	 * non-success code or bad JSON, and otherwise builds the profile from result.data.
	 */
	protected AnswererInfo getUserInfo(String login_key) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_ANSWERERINFO_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(res);

			int status = jsonObj.optInt("code");
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject resultObj = jsonObj.optJSONObject("result");
				JSONObject dataObj = resultObj.optJSONObject("data");
				// If result has no data object, optJSONObject returns null and that null is what
				// AnswererInfo receives.
				AnswererInfo answererInfo = new AnswererInfo(dataObj);
				return answererInfo;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 微信登录
	 */
	@Override
	public ApiStatus loginWeChat(String code) {
		// The cached counter is dropped before the request, so the next getTempMsgCount builds a
		// fresh one for this session even if the login then fails.
		this.m_TempMsgCount = null;
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_LOGIN_WX_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("code", String.valueOf(code)));
		nvps.add(new BasicNameValuePair("version", String.valueOf(ElvaRenApi.API_VERSION)));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		// the response carries the login key, so only its length is logged
		Misc._Logger.error("微信登录结果：" + (res == null ? 0 : res.length()));
		if (Misc.isEmpty(res)) {
			return ApiStatus.valueOf(-1, "登录失败");
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.optInt("code");
			ApiStatus tmpStatus = ElvaRenApi.getState(status);
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject resultObj = jsonObj.optJSONObject("result");
				String login_key = resultObj.optString("login_key");

				AnswererInfo ansInfo = this.getUserInfo(login_key);
				// The WeChat code is passed to markWxLogin along with the login key and profile,
				// unlike the mobile login, which passes only the key and profile.
				this.m_SysService.markWxLogin(code, login_key, ansInfo);
				this.updateUnreadMsg();
			}
			return tmpStatus;
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * Tells the server to end the current session, with platform and version fixed in the form.
	 * Nothing stored on the device is changed here; only the server's answer is returned.
	 */
	@Override
	public ApiStatus logoutAccount() {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_LOGOUT_API);
		// 声明使用POST请求
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("platform", String.valueOf(1)));
		nvps.add(new BasicNameValuePair("version", String.valueOf(ElvaRenApi.API_VERSION)));

		// Without a stored login key no request is sent, and the result is API_STATE_NO_LOGIN.
		String login_key = m_SysService.genParamsLoginKey();
		if (Misc.isEmpty(login_key)) {
			return ElvaRenApi.API_STATE_NO_LOGIN;
		}

		nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ApiStatus.valueOf(-1, "退出登录失败");
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * Uses the same endpoint as getUserInfo, but names the target user by user_token and
	 * authenticates with the stored login key. Both fields are optional, so with neither the form
	 * body is empty. It returns null on an empty response, a non-success code or bad JSON.
	 */
	@Override
	public AnswererInfo getAnswerInfo(String user_token) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_ANSWERERINFO_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (!Misc.isEmpty(user_token)) {
			nvps.add(new BasicNameValuePair("user_token", String.valueOf(user_token)));
		}
		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(res);

			int status = jsonObj.optInt("code");
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject resultObj = jsonObj.optJSONObject("result");
				JSONObject dataObj = resultObj.optJSONObject("data");
				AnswererInfo answererInfo = new AnswererInfo(dataObj);
				return answererInfo;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the caller's status value unchanged along with the target user token. Login is
	 * required; an empty response gives API_STATE_ERR rather than the -1 status the login methods
	 * use.
	 */
	@Override
	public ApiStatus followUser(String userToken, int status) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_FOLLOW_USER_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));
		nvps.add(new BasicNameValuePair("user_token", String.valueOf(userToken)));
		// The login key is looked up after status and user_token are added, but the method returns
		// before anything is sent when the key is empty.
		String login_key = m_SysService.genParamsLoginKey();
		if (Misc.isEmpty(login_key)) {
			return ElvaRenApi.API_STATE_NO_LOGIN;
		}
		nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * Posts free-text content. When no login key is stored, the request is still sent, just
	 * without login_key.
	 */
	@Override
	public ApiStatus feedback(String content) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_FEEDBACK_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("content", String.valueOf(content)));
		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * Sends the reason and SMS code, adding the login key only when one is stored. A null argument
	 * is sent as the text "null", because String.valueOf is applied to it.
	 */
	@Override
	public ApiStatus unblockApply(String applyReason, String smsCode) {

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_UNBLOCK_APPLY_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("apply_reason", String.valueOf(applyReason)));
		nvps.add(new BasicNameValuePair("sms_code", String.valueOf(smsCode)));

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);

		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}

	}

	/**
	 * Every scalar field except nickname is always sent, and a null field becomes the text "null".
	 * The list fields use indexed keys: a city list of two codes, for example, is sent as
	 * city_code[0] and city_code[1] in list order.
	 */
	@Override
	public ApiStatus applyAnswerer(AnswererParams params) {

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_APPLY_ANSWERER_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("realname", String.valueOf(params.realname)));
		if (!Misc.isEmpty(params.nickname)) {
			nvps.add(new BasicNameValuePair("nickname", String.valueOf(params.nickname)));
		}
		nvps.add(new BasicNameValuePair("company", String.valueOf(params.company)));
		nvps.add(new BasicNameValuePair("job", String.valueOf(params.job)));
		nvps.add(new BasicNameValuePair("title", String.valueOf(params.title)));
		nvps.add(new BasicNameValuePair("expert", String.valueOf(params.expert)));
		nvps.add(new BasicNameValuePair("earnings", String.valueOf(params.earnings)));
		if (params.nodisplayattr != null) {
			// List entries go into the form as they are, without String.valueOf, so each value is
			// whatever the list holds.
			for (int i = 0; i < params.nodisplayattr.size(); i++) {
				String key = "no_display_attr[" + i + "]";
				String value = params.nodisplayattr.get(i);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		nvps.add(new BasicNameValuePair("mobile", String.valueOf(params.mobile)));
		nvps.add(new BasicNameValuePair("id_card", String.valueOf(params.id_card)));
		nvps.add(new BasicNameValuePair("avatar", String.valueOf(params.avatar)));
		nvps.add(new BasicNameValuePair("idcard_url", String.valueOf(params.idcard_url)));
		nvps.add(new BasicNameValuePair("sms_code", String.valueOf(params.sms_code)));
		nvps.add(new BasicNameValuePair("introduction", String.valueOf(params.introduction)));
		if (params.city != null) {
			for (int i = 0; i < params.city.size(); i++) {
				String key = "city_code[" + i + "]";
				String value = params.city.get(i);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);

		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}

	}

	/**
	 * Partial update: company, nickname and the other scalar fields are sent only when
	 * Misc.isEmpty does not report them empty, while sms_code is always sent. id_card, idcard_url
	 * and introduction are never included. The list fields are sent with the same indexed keys as
	 * in applyAnswerer whenever their lists are non-null.
	 */
	@Override
	public ApiStatus answererModifyInfo(AnswererParams params) {

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_ANSWERER_MODIFY_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (!Misc.isEmpty(params.company)) {
			nvps.add(new BasicNameValuePair("company", String.valueOf(params.company)));
		}

		if (!Misc.isEmpty(params.nickname)) {
			nvps.add(new BasicNameValuePair("nickname", String.valueOf(params.nickname)));
		}

		if (!Misc.isEmpty(params.realname)) {
			nvps.add(new BasicNameValuePair("realname", String.valueOf(params.realname)));
		}

		if (!Misc.isEmpty(params.job)) {
			nvps.add(new BasicNameValuePair("job", String.valueOf(params.job)));
		}

		if (!Misc.isEmpty(params.title)) {
			nvps.add(new BasicNameValuePair("title", String.valueOf(params.title)));
		}

		if (!Misc.isEmpty(params.expert)) {
			nvps.add(new BasicNameValuePair("expert", String.valueOf(params.expert)));
		}

		if (!Misc.isEmpty(params.earnings)) {
			nvps.add(new BasicNameValuePair("earnings", String.valueOf(params.earnings)));
		}

		if (params.nodisplayattr != null) {
			for (int i = 0; i < params.nodisplayattr.size(); i++) {
				String key = "no_display_attr[" + i + "]";
				String value = params.nodisplayattr.get(i);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}

		if (params.city != null) {
			for (int i = 0; i < params.city.size(); i++) {
				String key = "city_code[" + i + "]";
				String value = params.city.get(i);
				nvps.add(new BasicNameValuePair(key, value));
			}
		}

		if (!Misc.isEmpty(params.mobile)) {
			nvps.add(new BasicNameValuePair("mobile", String.valueOf(params.mobile)));
		}

		if (!Misc.isEmpty(params.avatar)) {
			nvps.add(new BasicNameValuePair("avatar", String.valueOf(params.avatar)));
		}

		nvps.add(new BasicNameValuePair("sms_code", String.valueOf(params.sms_code)));

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			return ElvaRenApi.getState(jsonObj.optInt("code"));
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}

	}

	/**
	 * Always returns a non-null page, and any failure is recorded in its status. The argument is
	 * sent as per_page and also stored back as the page's currPage.
	 */
	@Override
	public FollowingPage followingList(int currPage) {

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_FOLLOWING_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		nvps.add(new BasicNameValuePair("per_page", String.valueOf(currPage)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		FollowingPage followingPage = new FollowingPage();

		if (Misc.isEmpty(res)) {
			followingPage.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return followingPage;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.optInt("code");

			followingPage.status = ElvaRenApi.getState(status);
			JSONObject resultObj = jsonObj.optJSONObject("result");
			// A success code with no result object is handled like a failure, leaving datas unset
			// and totalCount at 0.
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode && resultObj != null) {

				int resultCount = resultObj.optInt("count");
				JSONArray dataArray = resultObj.optJSONArray("data");
				// A missing data array is treated as empty, so a successful page always has a
				// non-null datas list.
				if (dataArray == null) {
					dataArray = new JSONArray();
				}

				List<FollowingItemVo> datas = new ArrayList<FollowingItemVo>(dataArray.length());
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject dataObj = dataArray.optJSONObject(i);
					// Entries that are not JSON objects are skipped. totalCount comes from the
					// server's count, not from the list size, so it can be larger than datas.
					if (dataObj instanceof JSONObject) {
						FollowingItemVo vo = new FollowingItemVo(dataObj);
						datas.add(vo);
					}
				}
				followingPage.datas = datas;
				followingPage.currPage = currPage;
				followingPage.totalCount = resultCount;
			} else {
				followingPage.totalCount = 0;
			}
		} catch (JSONException e) {
			followingPage.status = ApiStatus.valueOf(-1, e.getMessage());
		}
		return followingPage;
	}

	/**
	 * Returns a WalletPageVo only for a success code. An empty response, a failure code or bad
	 * JSON all give null, so callers cannot read the failure reason from the return value.
	 */
	@Override
	public WalletPageVo myWallet(int perPage) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_MY_WALLET_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		nvps.add(new BasicNameValuePair("per_page", String.valueOf(perPage)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		FollowingPage followingPage = new FollowingPage();
		if (Misc.isEmpty(res)) {
			followingPage.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.optInt("code");
			ApiStatus tmpStatus = ElvaRenApi.getState(status);
			// For a failure code, a non-empty server "msg" replaces the mapped status message.
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}
			}

			followingPage.status = tmpStatus;

			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode) {

				JSONObject resultObj = jsonObj.optJSONObject("result");
				WalletPageVo page = new WalletPageVo(resultObj);
				return page;
			}
		} catch (JSONException e) {
			followingPage.status = ApiStatus.valueOf(-1, e.getMessage());
		}
		return null;
	}

	/**
	 * Returns a non-null page for the given message type, with recent_id sent only when recentId
	 * is non-empty. updateUnreadMsg calls it with types 0, 4 and 2 and no recentId.
	 */
	@Override
	public BaseMsgPage myMsgList(int type, String recentId) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_MY_MSG_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("type", String.valueOf(type)));
		if (!Misc.isEmpty(recentId)) {
			nvps.add(new BasicNameValuePair("recent_id", String.valueOf(recentId)));
		}

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		BaseMsgPage msgPage = new BaseMsgPage();

		if (Misc.isEmpty(res)) {
			msgPage.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return msgPage;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.optInt("code");
			msgPage.status = ElvaRenApi.getState(status);
			JSONObject resultObj = jsonObj.optJSONObject("result");
			if (status == ElvaRenApi.API_STATE_SUCCESS.statusCode && resultObj != null) {

				int resultCount = resultObj.optInt("count");

				JSONArray dataArray = resultObj.optJSONArray("data");
				// Unlike followingList, a missing data array leaves datas and totalCount
				// unassigned rather than using an empty list.
				if (dataArray instanceof JSONArray) {
					List<BaseMsgVo> datas = new ArrayList<BaseMsgVo>(dataArray.length());
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.optJSONObject(i);
						if (dataObj instanceof JSONObject) {
							BaseMsgVo vo = new BaseMsgVo(dataObj);
							datas.add(vo);
						}
					}
					msgPage.datas = datas;
					msgPage.totalCount = resultCount;
				}
			} else {
				msgPage.totalCount = 0;
			}
		} catch (JSONException e) {
			msgPage.status = ApiStatus.valueOf(-1, e.getMessage());
		}
		return msgPage;
	}

	/**
	 * Marks messages read on the server. The ids are sent as msg_id[0], msg_id[1] and so on in
	 * array order; a null array sends only type and the login key. For a failure code, a non-empty
	 * server msg replaces the mapped status message.
	 */
	@Override
	public ApiStatus readMsg(String[] msgIdArrs, int type) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_READ_MSG_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (msgIdArrs != null) {
			for (int i = 0; i < msgIdArrs.length; i++) {
				String keyStr = "msg_id[" + i + "]";
				nvps.add(new BasicNameValuePair(keyStr, msgIdArrs[i]));
			}
		}
		nvps.add(new BasicNameValuePair("type", String.valueOf(type)));
		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			ApiStatus tmpStatus = ElvaRenApi.getState(jsonObj.optInt("code"));
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}
			}
			return tmpStatus;
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * Sends the withdrawal form; alipay_account is included only when non-empty. It returns null
	 * for an empty response or bad JSON. Otherwise it returns a WithdrawResult built from the
	 * whole response object, so the caller gets the server-supplied msg on failure.
	 */
	@Override
	public WithdrawResult applyWithdraw(WithdrawParams params) {

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_OD_WITHDRAW_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		nvps.add(new BasicNameValuePair("money", String.valueOf(params.money)));
		nvps.add(new BasicNameValuePair("realname", String.valueOf(params.realname)));
		if (!Misc.isEmpty(params.alipay_account)) {
			nvps.add(new BasicNameValuePair("alipay_account", String.valueOf(params.alipay_account)));
		}
		nvps.add(new BasicNameValuePair("pay_type", String.valueOf(params.pay_type)));
		nvps.add(new BasicNameValuePair("sms_code", String.valueOf(params.sms_code)));
		nvps.add(new BasicNameValuePair("mobile", String.valueOf(params.mobile)));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);

			ApiStatus tmpStatus = ElvaRenApi.getState(jsonObj.optInt("code"));
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}
			}

			JSONObject resultObj = jsonObj.optJSONObject("result");
			return new WithdrawResult(jsonObj, tmpStatus);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Posts only the login key. A missing result or data object is replaced by an empty
	 * JSONObject, so BlockInfo always receives a non-null object whenever the response parses.
	 */
	@Override
	public BlockInfo getMyBlokInfo() {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_OD_WITHDRAW_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String login_key = m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);

			ApiStatus tmpStatus = ElvaRenApi.getState(jsonObj.optInt("code"));
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}
			}
			JSONObject resultObj = jsonObj.optJSONObject("result");
			JSONObject dataObj = resultObj == null ? null : resultObj.optJSONObject("data");
			BlockInfo resInfo = new BlockInfo(dataObj == null ? new JSONObject() : dataObj, tmpStatus);
			return resInfo;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Saves the device token, then tries an upload; the upload is skipped unless a client id is
	 * also stored.
	 */
	@Override
	public void updateGetuiDeviceToken(String deviceId) {
		m_DataSource.getPublicSttorage().edit().putString("getui_device_token", deviceId).commit();
		this.uploadGetuiToken();
	}

	/**
	 * Saves the client id, then stores the data source's device id as the device token, which
	 * already runs uploadGetuiToken once. The second uploadGetuiToken call returns early if the
	 * first one succeeded, because the markers then match; if the first failed, it tries again.
	 */
	@Override
	public void uploadGetuiClientId(String clientId) {
		m_DataSource.getPublicSttorage().edit().putString("getui_clientid", clientId).commit();
		this.updateGetuiDeviceToken(this.m_DataSource.getDeviceId());
		this.uploadGetuiToken();
	}

	/**
	 * Registers the stored device token and client id with the server under the current login key,
	 * and does nothing unless both values are non-empty.
	 */
	@Override
	public void uploadGetuiToken() {
		SharedPreferences pusStorage = this.m_DataSource.getPublicSttorage();
		SharedPreferences.Editor edit = pusStorage.edit();
		String device_token = pusStorage.getString("getui_device_token", "");
		String cid = pusStorage.getString("getui_clientid", "");

		if (Misc.isEmpty(device_token) || Misc.isEmpty(cid)) {
			return;
		}

		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_UPDATE_TOKEN_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		// String.valueOf turns a missing login key into the text "null", and that text is what
		// gets compared, sent and saved. After a later login the key differs, so a new upload
		// takes place.
		String login_key = String.valueOf(m_SysService.genParamsLoginKey());
		String markToken = pusStorage.getString("mark_getui_device_token", "");
		String markCid = pusStorage.getString("mark_getui_clientid", "");
		String markLoginKey = pusStorage.getString("mark_getui_lkey", "");
		// skip the upload when the same token, client id and login key were already reported
		if (device_token.equalsIgnoreCase(markToken) && cid.equalsIgnoreCase(markCid) && login_key.equalsIgnoreCase(markLoginKey)) {
			return;
		}

		nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		nvps.add(new BasicNameValuePair("cid", cid));
		nvps.add(new BasicNameValuePair("device_token", device_token));
		nvps.add(new BasicNameValuePair("status", String.valueOf(1)));
		nvps.add(new BasicNameValuePair("platform", String.valueOf(1)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			// The markers are written only after a success code, so a failed or empty response
			// leaves them unchanged and the next call uploads again. Each marker is committed on
			// its own.
			if (ElvaRenApi.getState(jsonObj.optInt("code")).isSuccess()) {
				edit.putString("mark_getui_clientid", cid).commit();
				edit.putString("mark_getui_device_token", device_token).commit();
				edit.putString("mark_getui_lkey", login_key).commit();
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 更新未读消息
	 */
	@Override
	public void updateUnreadMsg() {

		// Fetches the first page of message types 0, 4 and 2, in that order. The first message
		// that is not marked read and was not created before the last-read time triggers
		// noticeMsgChange(1) and ends the scan. A message with no create date counts as new.
		// Finding nothing never clears the count.
		SharedPreferences pusStorage = this.m_DataSource.getPublicSttorage();
		AnswererInfo ansInfo = this.m_SysService.getCurrUser();
		if (ansInfo == null) {
			return;
		}
		String keyToken = ansInfo.user_token;
		String lastReadKey = "lastmsg_read" + Misc.md5Hash(keyToken);
		String lastUpdateKey = "lastmsg_update" + Misc.md5Hash(keyToken);

		// When no read time has been stored for this user, the fallback is the fixed date that
		// Misc.parseDate returns for this string.
		Date def = Misc.parseDate("20170101");

		long lastReadTime = pusStorage.getLong(lastReadKey, def.getTime());
		long lastUpdateTime = pusStorage.getLong(lastReadKey, def.getTime());

		BaseMsgPage replyPage = this.myMsgList(0, null);
		// Example: with lastReadTime T, an unread message created at T-1 is skipped, while one
		// created at T+5 triggers the notice and no further lists are requested.
		if (replyPage != null && !replyPage.isEmpty()) {
			for (BaseMsgVo vo : replyPage.datas) {
				if (1 == vo.is_read) {
					continue;
				}
				Date createDate = vo.getCreateDateTime();
				if (createDate != null) {
					if (createDate.getTime() < lastReadTime) {
						continue;
					}
				}
				this.noticeMsgChange(1);
				return;
			}
		}

		// Reached only when the first list produced no new message, so one call can make up to
		// three list requests.
		BaseMsgPage myAskPage = this.myMsgList(4, null);
		if (myAskPage != null && !myAskPage.isEmpty()) {
			for (BaseMsgVo vo : myAskPage.datas) {
				if (1 == vo.is_read) {
					continue;
				}
				Date createDate = vo.getCreateDateTime();
				if (createDate != null) {
					if (createDate.getTime() < lastReadTime) {
						continue;
					}
				}
				this.noticeMsgChange(1);
				return;
			}
		}

		BaseMsgPage systemPage = this.myMsgList(2, null);
		if (systemPage != null && !systemPage.isEmpty()) {
			for (BaseMsgVo vo : systemPage.datas) {
				if (1 == vo.is_read) {
					continue;
				}
				Date createDate = vo.getCreateDateTime();
				if (createDate != null) {
					if (createDate.getTime() < lastReadTime) {
						continue;
					}
				}
				this.noticeMsgChange(1);
				return;
			}
		}
	}

	/**
	 * Returns a card built only from result.info. The status code is mapped but not checked, so
	 * the presence of info alone decides the result: null comes back when info is absent, the
	 * response is empty or the JSON is bad.
	 */
	@Override
	public VisitingCard getVisitingCard(String userToken) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_GET_VISITINGCARD_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (!Misc.isEmpty(userToken)) {
			nvps.add(new BasicNameValuePair("userToken", String.valueOf(userToken)));
		}

		String loginKey = this.m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(loginKey)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			int code = jsonObj.optInt("code");
			ApiStatus tmpStatus = ElvaRenApi.getState(code);
			JSONObject resultObj = jsonObj.optJSONObject("result");
			JSONObject infoObj = resultObj == null ? null : resultObj.optJSONObject("info");
			if (null == infoObj) {
				return null;
			}

			VisitingCard card = new VisitingCard(infoObj);
			return card;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Every card field is always sent, and a null field becomes the text "null". For a failure
	 * code, a non-empty server msg replaces the mapped status message.
	 */
	@Override
	public ApiStatus setVisitingCard(VisitingCardParams params) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_SET_VISITINGCARD_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("avatar", String.valueOf(params.avatar)));
		nvps.add(new BasicNameValuePair("company", String.valueOf(params.company)));
		nvps.add(new BasicNameValuePair("job", String.valueOf(params.job)));
		nvps.add(new BasicNameValuePair("mobile", String.valueOf(params.mobile)));
		nvps.add(new BasicNameValuePair("wx_qrcode", String.valueOf(params.wx_qrcode)));
		nvps.add(new BasicNameValuePair("nickname", String.valueOf(params.nickname)));
		nvps.add(new BasicNameValuePair("can_show", String.valueOf(params.can_show)));

		String loginKey = this.m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(loginKey)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			ApiStatus tmpStatus = ElvaRenApi.getState(jsonObj.optInt("code"));
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}
			}
			return tmpStatus;
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

	/**
	 * mobile and smsCode are added as they are, without String.valueOf, unlike the other forms in
	 * this class.
	 */
	@Override
	public ApiStatus bindMobile(String mobile, String smsCode) {
		HttpPost httpPost = new HttpPost(ElvaRenApi.FANGGO_BIND_MOBILE_API);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("mobile", mobile));
		nvps.add(new BasicNameValuePair("sms_code", smsCode));

		String loginKey = this.m_SysService.genParamsLoginKey();
		if (!Misc.isEmpty(loginKey)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String res = m_DataSource.getTransport().invoke(httpPost);
		if (Misc.isEmpty(res)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jsonObj = new JSONObject(res);
			ApiStatus tmpStatus = ElvaRenApi.getState(jsonObj.optInt("code"));
			if (!tmpStatus.isSuccess()) {
				String msg = jsonObj.optString("msg");
				if (!Misc.isEmpty(msg)) {
					tmpStatus.statusMsg = msg;
				}

				// This runs after the msg override, so when the server reports
				// API_APPLY_MOBILE_EXIT the fixed message replaces any server text.
				if (tmpStatus.isStatus(ElvaRenApi.API_APPLY_MOBILE_EXIT.statusCode)) {
					tmpStatus.statusMsg = "号码已绑定，请直接用手机号登录";
				}
			}
			return tmpStatus;
		} catch (JSONException e) {
			return ApiStatus.valueOf(-1, e.getMessage());
		}
	}

}
