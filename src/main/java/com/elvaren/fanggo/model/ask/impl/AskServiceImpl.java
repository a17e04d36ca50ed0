/*
 * Turns question-and-answer calls into form-encoded HTTP POSTs against endpoint constants from
 * ElvaRenApi. Each request goes through the DataSource transport, and the JSON reply is parsed
 * into page or value objects. Every method that sends a request reads the login_key from the
 * injected SystemService, so setSystemService must run before any of them. Many list and detail
 * calls re-send the same post once without login_key when loginPassDue classes the first failure
 * as an expired login. Paged replies share one shape: a numeric code plus a result object holding
 * count, total_page and a data array. Tag pages are also cached in memory by key, and reply drafts
 * are kept in shared preferences.
 */
package com.elvaren.fanggo.model.ask.impl;

import android.content.SharedPreferences;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.AOrderParams;
import com.elvaren.fanggo.model.ask.vo.AddQuesResult;
import com.elvaren.fanggo.model.ask.vo.AliPayConfig;
import com.elvaren.fanggo.model.ask.vo.AnswererItemVo;
import com.elvaren.fanggo.model.ask.vo.AnswererPage;
import com.elvaren.fanggo.model.ask.vo.CommentPage;
import com.elvaren.fanggo.model.ask.vo.EduDataPage;
import com.elvaren.fanggo.model.ask.vo.EduPage;
import com.elvaren.fanggo.model.ask.vo.EvaluatePage;
import com.elvaren.fanggo.model.ask.vo.EvaluateParam;
import com.elvaren.fanggo.model.ask.vo.InfomationPage;
import com.elvaren.fanggo.model.ask.vo.InformationDetail;
import com.elvaren.fanggo.model.ask.vo.InformationVo;
import com.elvaren.fanggo.model.ask.vo.NewsComment;
import com.elvaren.fanggo.model.ask.vo.NewsComntPage;
import com.elvaren.fanggo.model.ask.vo.OrderStatus;
import com.elvaren.fanggo.model.ask.vo.QuesAParams;
import com.elvaren.fanggo.model.ask.vo.QuesComment;
import com.elvaren.fanggo.model.ask.vo.QuesDetailVo;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesInfoVo;
import com.elvaren.fanggo.model.ask.vo.QuesLikeRes;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.ask.vo.QuesTagPage;
import com.elvaren.fanggo.model.ask.vo.QuesTopic;
import com.elvaren.fanggo.model.ask.vo.QuesTopicPage;
import com.elvaren.fanggo.model.ask.vo.RecommInfoPage;
import com.elvaren.fanggo.model.ask.vo.RecommdInfo;
import com.elvaren.fanggo.model.ask.vo.ReplyDemoVo;
import com.elvaren.fanggo.model.ask.vo.SwitchCondition;
import com.elvaren.fanggo.model.ask.vo.TagVo;
import com.elvaren.fanggo.model.ask.vo.TopicDetail;
import com.elvaren.fanggo.model.ask.vo.WxPayConfig;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.model.user.vo.FollowingPage;
import com.elvaren.fanggo.model.user.vo.SAnswererParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method builds its own HttpPost and parameter list, so calls share no request state. The
 * only mutable state kept between calls is the tag cache.
 */
public class AskServiceImpl implements AskService {

	/**
	 * Provides the current city, the login_key value and the expired-login test. It stays null
	 * until setSystemService runs, and every request method dereferences it.
	 */
	SystemService m_SystemService;
	/**
	 * Tag pages keyed by the caller's cacheKey. getQuesTagList fills it only when a fetch reports
	 * a positive count, and getQuesTagListCache reads it. It is a plain HashMap with no locking of
	 * its own.
	 */
	Map<String, QuesTagPage> m_TagsMap;
	/**
	 * Gives the methods their HTTP transport through getTransport and the shared preferences store
	 * through getPublicSttorage.
	 */
	DataSource m_DataSource;

	/**
	 * Only the data source is set here, and the tag map starts empty. The system service is
	 * injected later through setSystemService, so the object is not ready for requests straight
	 * after construction.
	 */
	public AskServiceImpl(DataSource dataSource) {
		m_DataSource = dataSource;
		m_TagsMap = new HashMap<String, QuesTagPage>();
	}

	public void setSystemService(SystemService systemService) {
		m_SystemService = systemService;
	}

	/**
	 * Builds the parameter list for the login-free retry by copying every pair except those named
	 * login_key. The name is compared ignoring case, so LOGIN_KEY is dropped too. The remaining
	 * pairs keep their order, and a new list is returned while the input is left as it was.
	 * Example: [city_code, per_page, login_key] becomes [city_code, per_page], and a list with no
	 * login_key comes back with the same pairs.
	 */
	public List<BasicNameValuePair> removeloginParams(List<BasicNameValuePair> nvps) {
		List<BasicNameValuePair> newnvps = new ArrayList<BasicNameValuePair>(nvps.size());
		for (BasicNameValuePair n : nvps) {
			if ("login_key".equalsIgnoreCase(n.getName()))
				continue;
			newnvps.add(n);
		}
		return newnvps;
	}

	/**
	 * Lists answerers for the current city, with optional hot, keyword and level filters. If the
	 * login has expired, it retries once without login_key. Failures after the first reply come
	 * back as status -1 with the exception message instead of being thrown.
	 */
	@Override
	public AnswererPage getAnswererList(SAnswererParams params) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ANSWERER_LIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		// A non-positive per_page is raised to 1 and written back into the caller's params object,
		// so the caller sees the change afterwards. Example: per_page 0 or -5 is sent as 1.
		if (params.per_page <= 0) {
			params.per_page = 1;
		}

		// The city's indexKeys becomes city_code. The result of getCurrCity is dereferenced
		// directly here, while getFlashNewsList checks it for null.
		GisMap currCity = m_SystemService.getCurrCity();
		nvps.add(new BasicNameValuePair("city_code", currCity.indexKeys));
		nvps.add(new BasicNameValuePair("per_page", String.valueOf(params.per_page)));
		// is_hot is sent only when it is positive, so 0 and negative values both mean no hot
		// filter.
		if (params.is_hot > 0) {
			nvps.add(new BasicNameValuePair("is_hot", String.valueOf(params.is_hot)));
		}
		if (!Misc.isEmpty(params.keyword)) {
			nvps.add(new BasicNameValuePair("keyword", String.valueOf(params.keyword)));
		}
		if (!Misc.isEmpty(params.user_level)) {
			nvps.add(new BasicNameValuePair("user_level", String.valueOf(params.user_level)));
		}
		// The position of login_key in the list does not matter, because removeloginParams later
		// strips it by name for the retry.
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		// The JVM guarantees UTF-8, so this catch is not expected to run. If it did, the post
		// would stay without an entity.
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		// The transport returns the raw reply text. If Misc.isEmpty judges it empty, the page
		// returns at once with status -1 and a fixed message, and no counts or data are set.
		String respstring = this.m_DataSource.getTransport().invoke(post);

		AnswererPage page = new AnswererPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			// optInt yields 0 when code is missing or not numeric, and ElvaRenApi.getState then
			// maps whatever number arrives to an ApiStatus.
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			// On a failure status that SystemService classes as an expired login, the same
			// HttpPost gets a new entity without login_key and is sent again. The second reply
			// replaces jresult, code and status entirely. There is only one retry, and its outcome
			// stands even if it fails as well.
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			// currPage receives per_page rather than a page number. For example, a request for 20
			// per page reports currPage 20.
			page.currPage = params.per_page;

			JSONObject jObj = jresult.optJSONObject("result");
			// Items are read only when code equals the success code and a result object exists.
			// Otherwise both counts are zeroed and datas keeps the page object's default.
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				// count and total_page come from result, and optInt gives 0 for either one when it
				// is absent.
				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<AnswererItemVo> datas = new ArrayList<AnswererItemVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					// optJSONObject returns null for entries that are not objects, and instanceof
					// rejects null, so those entries are skipped. Example: data [{...}, 5, {...}]
					// yields two answerers from a three-element array.
					if (jo instanceof JSONObject) {
						AnswererItemVo vo = new AnswererItemVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			// Any runtime failure during parsing is also turned into status -1 through the
			// Throwable branch. Counts already written before the failure stay on the page.
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Lists questions for the current city. Numeric filters are sent when zero or above and string
	 * filters when not empty, so a caller marks an unused numeric filter with a negative value. It
	 * uses the same single login-free retry as getAnswererList.
	 */
	@Override
	public QuesInfoPage getQuesList(QuesSParams params) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		GisMap currCity = m_SystemService.getCurrCity();
		nvps.add(new BasicNameValuePair("city_code", currCity.indexKeys));
		// status, is_reward and type treat 0 as a real value, unlike is_hot in getAnswererList.
		// Example: type -1 is left out, while type 0 is sent as type=0.
		if (params.status >= 0) {
			nvps.add(new BasicNameValuePair("status", String.valueOf(params.status)));
		}
		if (params.is_reward >= 0) {
			nvps.add(new BasicNameValuePair("is_reward", String.valueOf(params.is_reward)));
		}
		if (params.type >= 0) {
			nvps.add(new BasicNameValuePair("type", String.valueOf(params.type)));
		}

		if (!Misc.isEmpty(params.user_token)) {
			nvps.add(new BasicNameValuePair("user_token", String.valueOf(params.user_token)));
		}
		if (!Misc.isEmpty(params.keyword)) {
			nvps.add(new BasicNameValuePair("keyword", String.valueOf(params.keyword)));
		}
		// The paging cursor goes out under recent_id here, whereas the my* methods send it as
		// recentId.
		if (!Misc.isEmpty(params.recent_id)) {
			nvps.add(new BasicNameValuePair("recent_id", String.valueOf(params.recent_id)));
		}
		// The tagId field is sent under the key tid.
		if (!Misc.isEmpty(params.tagId)) {
			nvps.add(new BasicNameValuePair("tid", String.valueOf(params.tagId)));
		}
		if (params.has_answerer >= 0) {
			nvps.add(new BasicNameValuePair("has_answerer", String.valueOf(params.has_answerer)));
		}
		if (params.order_by >= 0) {
			nvps.add(new BasicNameValuePair("order_by", String.valueOf(params.order_by)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesInfoPage page = new QuesInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			// The status stored here is the retry's status when a retry happened, otherwise the
			// first one.
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesInfoVo> datas = new ArrayList<QuesInfoVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesInfoVo vo = new QuesInfoVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				// After a reply has arrived, this method leaves datas non-null on every path,
				// using the shared immutable empty list on failure, so callers must not add to it.
				// The early return for an empty reply does not set datas.
				page.totalCount = 0;
				page.totalPage = 0;
				page.datas = Collections.emptyList();
			}
		} catch (JSONException ex) {
			// The JSON error branch and the Throwable branch both reset datas to the empty list,
			// discarding any partial list assigned before the failure.
			page.datas = Collections.emptyList();
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
			page.datas = Collections.emptyList();
		}
		return page;
	}

	/**
	 * Fetches recommended questions. The city comes from params.cityCode rather than
	 * SystemService's current city, and quesCount is sent as count when it is zero or more. The
	 * retry and parsing match getQuesList, except that datas is not reset to an empty list on
	 * failure.
	 */
	@Override
	public QuesInfoPage getRecommQuesList(QuesSParams params) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_RECOMMEND_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("city_code", String.valueOf(params.cityCode)));
		if (params.quesCount >= 0) {
			nvps.add(new BasicNameValuePair("count", String.valueOf(params.quesCount)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesInfoPage page = new QuesInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesInfoVo> datas = new ArrayList<QuesInfoVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesInfoVo vo = new QuesInfoVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Lists the current user's own questions for a status, paging by the recentId cursor. This
	 * method and the two after it neither retry without login_key nor catch anything but
	 * JSONException, and their page status comes from the single reply.
	 */
	@Override
	public QuesInfoPage myAskList(String recentId, int status) {

		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_MY_ASK_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		// status is always sent, negative values included, unlike the guarded filters in
		// getQuesList.
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));
		if (!Misc.isEmpty(recentId)) {
			nvps.add(new BasicNameValuePair("recentId", String.valueOf(recentId)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesInfoPage page = new QuesInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			// A login failure reaches the caller unchanged as the page status, because no second
			// request is made.
			page.status = ElvaRenApi.getState(code);

			JSONObject jObj = jresult.optJSONObject("result");
			// On success the counts and items are filled the same way as in the list methods
			// above. Otherwise the counts are zeroed and datas is left unset.
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {
				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesInfoVo> datas = new ArrayList<QuesInfoVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesInfoVo vo = new QuesInfoVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		}
		return page;
	}
	/**
	 * Uses the same request shape and parsing as myAskList, but against FANGGO_MY_FOLLOW_QUES_API.
	 * status is always sent, and recentId only when it is not empty.
	 */
	@Override
	public QuesInfoPage myFolllowQuesList(String recentId, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_MY_FOLLOW_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));
		if (!Misc.isEmpty(recentId)) {
			nvps.add(new BasicNameValuePair("recentId", String.valueOf(recentId)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesInfoPage page = new QuesInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			page.status = ElvaRenApi.getState(code);

			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {
				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesInfoVo> datas = new ArrayList<QuesInfoVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesInfoVo vo = new QuesInfoVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		}
		return page;
	}
	/**
	 * Uses the same request shape and parsing as myAskList, but against FANGGO_MY_SOLVE_API, with
	 * the same zeroed counts when the code is not success.
	 */
	@Override
	public QuesInfoPage mySolveList(String recentId, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_MY_SOLVE_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));
		if (!Misc.isEmpty(recentId)) {
			nvps.add(new BasicNameValuePair("recentId", String.valueOf(recentId)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesInfoPage page = new QuesInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			page.status = ElvaRenApi.getState(code);
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesInfoVo> datas = new ArrayList<QuesInfoVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesInfoVo vo = new QuesInfoVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		}
		return page;
	}
	
	
	/**
	 * Loads one question's detail and returns the parsed QuesDetailVo on the success code with a
	 * result object. Every other path returns null. The status gathered in the local FollowingPage
	 * does not leave the method, so callers learn of a failure only through the null.
	 */
	@Override
	public QuesDetailVo getQuestionInfo(String qid) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_QUES_INFO_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		String login_key = m_SystemService.genParamsLoginKey();
		// login_key is added before qid here, but removeloginParams filters by name, so the retry
		// still carries qid.
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		FollowingPage page = new FollowingPage();
		// An empty reply only records a status and parsing goes on. Parsing empty or null text
		// throws, and the catch blocks below then end the method with null.
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;

			JSONObject jo = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jo != null) {
				// The question and a separate solver object sit side by side under result.
				JSONObject questionJson = jo.optJSONObject("question");
				QuesDetailVo vo = new QuesDetailVo(questionJson);
				// The solver is filled from the sibling object only when the question JSON did not
				// supply one. If that sibling is absent as well, AnswererItemVo is constructed
				// with null.
				if (vo.solver == null) {
					JSONObject solveJsonObject = jo.optJSONObject("solver");
					vo.solver = new AnswererItemVo(solveJsonObject);
				}
				return vo;
			}

		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return null;
	}

	/**
	 * Sends qid with a status value to the follow endpoint and returns the mapped status. An empty
	 * reply returns ElvaRenApi.API_STATE_ERR, and text that is not JSON returns code -1 with the
	 * parser message. There is no login-free retry.
	 */
	@Override
	public ApiStatus followQuestion(String qid, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_FOLLOWING_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			return as;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		}
	}

	/**
	 * Toggles a like on a question and wraps the result object with the mapped status in a
	 * QuesLikeRes. The result object is passed even on failure codes, and it may be null. An empty
	 * reply or one that is not JSON returns null instead of a status.
	 */
	@Override
	public QuesLikeRes likeQuestion(String qid, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_LIKE_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			JSONObject result = jresult.optJSONObject("result");
			return new QuesLikeRes(result, as);
		} catch (JSONException ex) {
			return null;
		}
	}

	/**
	 * Submits a new question with price, text, city, an optional related question and pictures.
	 * Every return carries a status: API_STATE_ERR for an empty reply, the mapped code, or -1 on a
	 * JSON error. updayeQuesResult copies the result payload only on the success code.
	 */
	@Override
	public AddQuesResult askOnlineQues(QuesAParams params) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ADD_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		if (!Misc.isEmpty(params.user_token)) {
			nvps.add(new BasicNameValuePair("user_token", String.valueOf(params.user_token)));
		}
		nvps.add(new BasicNameValuePair("price", String.valueOf(params.price)));
		nvps.add(new BasicNameValuePair("content", String.valueOf(params.content)));
		// The city here comes from params.citycode, not from SystemService.
		nvps.add(new BasicNameValuePair("city_code", String.valueOf(params.citycode)));
		// relateQid goes out under the key pid, and only when it is not empty.
		if (!Misc.isEmpty(params.relateQid)) {
			nvps.add(new BasicNameValuePair("pid", String.valueOf(params.relateQid)));
		}

		if (params.picList != null) {
			// Pictures become indexed keys in array order. Three pictures give pic[0], pic[1] and
			// pic[2]. A null array sends no picture keys, and an empty one sends none either.
			for (int i = 0; i < params.picList.length; i++) {
				String key = "pic[" + i + "]";
				String val = params.picList[i];
				nvps.add(new BasicNameValuePair(key, val));
			}
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		AddQuesResult rs = new AddQuesResult();
		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			rs.status = ElvaRenApi.API_STATE_ERR;
			return rs;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			rs.status = ElvaRenApi.getState(code);
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				rs.updayeQuesResult(jresult.optJSONObject("result"));
			}
			return rs;
		} catch (JSONException ex) {
			rs.status = ApiStatus.valueOf(-1, ex.getMessage());
			return rs;
		}
	}
	
	/**
	 * Pages through comments on a question, using recentId as the cursor. It has the same single
	 * login-free retry and the same parsing as the question lists. On failure the counts are
	 * zeroed and datas is left unset.
	 */
	@Override
	public CommentPage getCommentList(String qid, String recentId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_POST_COMMENT_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));

		if (!Misc.isEmpty(recentId))
			nvps.add(new BasicNameValuePair("recentId", String.valueOf(recentId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		CommentPage page = new CommentPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesComment> datas = new ArrayList<QuesComment>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesComment vo = new QuesComment(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Toggles a like on comment cid of question qid and returns only the mapped status. An empty
	 * reply returns API_STATE_ERR, and there is no retry without login_key.
	 */
	@Override
	public ApiStatus likeComment(String qid, String commentId, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_LIKE_COMMENT_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("cid", String.valueOf(commentId)));
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			return as;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		}
	}

	/**
	 * Posts comment text for qid and returns the mapped status. Unlike addNewsComment, it does not
	 * retry on an expired login and does not catch runtime errors.
	 */
	@Override
	public ApiStatus addComment(String qid, String content) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ADD_COMMENT_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("content", String.valueOf(content)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			return as;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		}
	}

	/**
	 * Fetches payment parameters for an order. On the success code it builds WxPayConfig from
	 * result.order. An empty reply, another code or a JSON error all return null.
	 */
	@Override
	public WxPayConfig getWxPayConfig(String orderId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_WX_PAY_CONFIG_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				// The order object is nested one level under result, while getAliPayConfig builds
				// from result itself.
				JSONObject jObj = jresult.optJSONObject("result").optJSONObject("order");
				return new WxPayConfig(jObj);
			}
		} catch (JSONException ex) {
		}
		return null;
	}

	/**
	 * Checks an order's state. On the success code it wraps result together with the orderId the
	 * caller passed and attaches the success status. Every other outcome returns null, so an empty
	 * reply and a failure code look the same to the caller.
	 */
	@Override
	public OrderStatus queryOrderStatus(String orderId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ORDER_STATUS_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject jObj = jresult.optJSONObject("result");
				OrderStatus rs = new OrderStatus(jObj, orderId);
				rs.apiStatus = ElvaRenApi.getState(code);
				return rs;
			}
		} catch (JSONException ex) {
		}
		return null;
	}

	/**
	 * Creates an order from a price and a type, with an optional qid and user token. price and
	 * type are always sent. The AddQuesResult is filled exactly as in askOnlineQues, with
	 * updayeQuesResult run only on the success code.
	 */
	@Override
	public AddQuesResult getOrderId(AOrderParams params) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_ORDER_ID_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		if (!Misc.isEmpty(params.user_token)) {
			nvps.add(new BasicNameValuePair("user_token", String.valueOf(params.user_token)));
		}
		nvps.add(new BasicNameValuePair("price", String.valueOf(params.price)));
		nvps.add(new BasicNameValuePair("type", String.valueOf(params.type)));
		if (!Misc.isEmpty(params.qid)) {
			nvps.add(new BasicNameValuePair("qid", String.valueOf(params.qid)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		AddQuesResult rs = new AddQuesResult();
		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			rs.status = ElvaRenApi.API_STATE_ERR;
			return rs;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			rs.status = ElvaRenApi.getState(code);
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				rs.updayeQuesResult(jresult.optJSONObject("result"));
			}
			return rs;
		} catch (JSONException ex) {
			rs.status = ApiStatus.valueOf(-1, ex.getMessage());
			return rs;
		}
	}

	/**
	 * Posts qid to FANGGO_QIANGDA_QUES_API and returns the mapped status. On failure the server's
	 * msg text, when it is not empty, replaces statusMsg. A success status keeps the message that
	 * getState gave it.
	 */
	@Override
	public ApiStatus qiangdaQues(String qid) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_QIANGDA_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			if (as.isSuccess() == false) {
				String msg = jresult.optString("msg");
				if (!Misc.isEmpty(msg))
					as.statusMsg = msg;
			}

			return as;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		}
	}

	/**
	 * Posts an answer's text with pictures under indexed keys pic[0], pic[1] and so on, taken in
	 * list order. A null list adds none. Only the mapped status comes back, with API_STATE_ERR for
	 * an empty reply.
	 */
	@Override
	public ApiStatus answerQues(String qid, String content, List<String> pictures) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ANSWER_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("content", String.valueOf(content)));

		if (pictures != null) {
			for (int i = 0; i < pictures.size(); i++) {
				String key = "pic[" + i + "]";
				String val = pictures.get(i);
				nvps.add(new BasicNameValuePair(key, val));
			}
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			return as;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		}
	}

	/**
	 * Returns null without sending any request, so callers must handle a null list.
	 */
	@Override
	public List<SwitchCondition> getQuesDefaultSwitch() {
		return null;
	}

	/**
	 * Returns null without sending any request, so callers must handle a null map.
	 */
	@Override
	public Map<String, List<SwitchCondition>> getQuesSwitchConditions() {
		return null;
	}

	/**
	 * Fetches the tag list for the current city, with one login-free retry. When the success reply
	 * reports a positive count, it stores QuesTagPage.valueOf(page) under cacheKey for
	 * getQuesTagListCache. A zero count or a failure leaves any earlier entry for that key in
	 * place.
	 */
	@Override
	public QuesTagPage getQuesTagList(String cacheKey) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_TAGS_LIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		GisMap currCity = m_SystemService.getCurrCity();
		nvps.add(new BasicNameValuePair("city_code", currCity.indexKeys));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesTagPage page = new QuesTagPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<TagVo> datas = new ArrayList<TagVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						TagVo vo = new TagVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
				// The test reads the server's count, not the number of parsed tags. Example: count
				// 5 with an empty data array still caches a page holding an empty list, while
				// count 0 caches nothing.
				if (count > 0) {
					this.m_TagsMap.put(cacheKey, QuesTagPage.valueOf(page));
				}
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Fetches one page of topics for the current city, with currPage sent as page. currPage is
	 * copied into the returned page only on success, and the cacheKey argument is not sent with
	 * the request.
	 */
	@Override
	public QuesTopicPage getQuesTopicList(String cacheKey, int currPage) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_TOPIC_LIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		GisMap currCity = m_SystemService.getCurrCity();

		nvps.add(new BasicNameValuePair("city_code", currCity.indexKeys));
		nvps.add(new BasicNameValuePair("page", String.valueOf(currPage)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		QuesTopicPage page = new QuesTopicPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<QuesTopic> datas = new ArrayList<QuesTopic>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						QuesTopic vo = new QuesTopic(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
				page.currPage = currPage;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Returns the topic detail built from result.data on the success code and null otherwise. Any
	 * exception is swallowed and also yields null, including the one thrown when result is missing
	 * and the chained lookup runs on null.
	 */
	@Override
	public TopicDetail getTopicDetail(String topicId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_TOPIC_INFO_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("id", String.valueOf(topicId)));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				// The retry updates only code, which is all the success test below reads.
				code = jresult.optInt("code");
			}
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject data = jresult.optJSONObject("result").optJSONObject("data");
				TopicDetail td = new TopicDetail(data);
				return td;
			}
		} catch (Throwable ex) {
		}
		return null;
	}

	/**
	 * Fetches a page from FANGGO_GET_AD_INFOS_API for the current city, sending pageNo as page.
	 * Unlike getInfomationList, it does not copy the page number into currPage.
	 */
	@Override
	public InfomationPage getAdInfoPage(int pageNo) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_AD_INFOS_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		GisMap currCity = m_SystemService.getCurrCity();
		String indexKeys = currCity.indexKeys;
		nvps.add(new BasicNameValuePair("city_code", String.valueOf(indexKeys)));
		nvps.add(new BasicNameValuePair("page", String.valueOf(pageNo)));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		InfomationPage page = new InfomationPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<InformationVo> datas = new ArrayList<InformationVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						InformationVo vo = new InformationVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Fetches a page of information items for the current city, with one login-free retry. On
	 * success it records currPage, so the caller can ask for currPage + 1 next. On failure the
	 * counts are zeroed.
	 */
	@Override
	public InfomationPage getInfomationList(int currPage) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_NEWS_LIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		GisMap currCity = m_SystemService.getCurrCity();
		String indexKeys = currCity.indexKeys;
		nvps.add(new BasicNameValuePair("city_code", String.valueOf(indexKeys)));
		nvps.add(new BasicNameValuePair("page", String.valueOf(currPage)));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		InfomationPage page = new InfomationPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<InformationVo> datas = new ArrayList<InformationVo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						InformationVo vo = new InformationVo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
				page.currPage = currPage;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Follows the same flow as getTopicDetail, keyed by nid. It returns InformationDetail from
	 * result.data on success and null on any failure or exception.
	 */
	@Override
	public InformationDetail getInfomationDetail(String newsId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_NEWS_INFO_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("nid", String.valueOf(newsId)));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
			}
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject data = jresult.optJSONObject("result").optJSONObject("data");
				InformationDetail td = new InformationDetail(data);
				return td;
			}
		} catch (Throwable ex) {
		}
		return null;
	}

	/**
	 * Lists recommended items related to the news id nid. Parsing and the single login-free retry
	 * match the other list methods, and no page number is sent.
	 */
	@Override
	public RecommInfoPage getRecommInfoList(String newsId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_RECOMMEND_LIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("nid", String.valueOf(newsId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		RecommInfoPage page = new RecommInfoPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<RecommdInfo> datas = new ArrayList<RecommdInfo>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						RecommdInfo vo = new RecommdInfo(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Lists comments for the news id nid in one request, with no paging parameter. On the success
	 * code it fills items and counts, and otherwise it zeroes the counts.
	 */
	@Override
	public NewsComntPage getNewsComments(String newsId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_NEWS_CMMLIST_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("nid", String.valueOf(newsId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		NewsComntPage page = new NewsComntPage();
		if (Misc.isEmpty(respstring)) {
			page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
			return page;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);
			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}
			page.status = status;
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {

				int count = jObj.optInt("count");
				int total_page = jObj.optInt("total_page");
				JSONArray jArrays = jObj.optJSONArray("data");
				List<NewsComment> datas = new ArrayList<NewsComment>(jArrays.length());
				for (int i = 0; i < jArrays.length(); i++) {
					JSONObject jo = jArrays.optJSONObject(i);
					if (jo instanceof JSONObject) {
						NewsComment vo = new NewsComment(jo);
						datas.add(vo);
					}
				}

				page.datas = datas;
				page.totalCount = count;
				page.totalPage = total_page;
			} else {
				page.totalCount = 0;
				page.totalPage = 0;
			}
		} catch (JSONException ex) {
			page.status = ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			page.status = ApiStatus.valueOf(-1, th.getMessage());
		}
		return page;
	}

	/**
	 * Posts a comment on news item nid. Unlike addComment, it retries once without login_key on an
	 * expired login and catches Throwable. Failures after the first reply therefore come back as
	 * status -1 instead of exceptions.
	 */
	@Override
	public ApiStatus addNewsComment(String newsId, String content) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ADD_NEWS_CMM_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("nid", String.valueOf(newsId)));
		nvps.add(new BasicNameValuePair("content", String.valueOf(content)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus status = ElvaRenApi.getState(code);

			if (status.isSuccess() == false && m_SystemService.loginPassDue(status)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				status = ElvaRenApi.getState(code);
			}

			return status;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			return ApiStatus.valueOf(-1, th.getMessage());
		}
	}

	/**
	 * Toggles a like on news comment cid. The local status is named tstatus because the parameter
	 * status already holds the value sent to the server. It has the same retry and catch handling
	 * as addNewsComment.
	 */
	@Override
	public ApiStatus likeNewsComment(String newsId, String commentId, int status) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_LIKENEWS_CMM_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("nid", String.valueOf(newsId)));
		nvps.add(new BasicNameValuePair("cid", String.valueOf(commentId)));
		nvps.add(new BasicNameValuePair("status", String.valueOf(status)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return ElvaRenApi.API_STATE_ERR;
		}
		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus tstatus = ElvaRenApi.getState(code);

			if (tstatus.isSuccess() == false && m_SystemService.loginPassDue(tstatus)) {
				post.setEntity(new UrlEncodedFormEntity(removeloginParams(nvps), HTTP.UTF_8));
				respstring = this.m_DataSource.getTransport().invoke(post);

				jresult = new JSONObject(respstring);
				code = jresult.optInt("code");
				tstatus = ElvaRenApi.getState(code);
			}

			return tstatus;
		} catch (JSONException ex) {
			return ApiStatus.valueOf(-1, ex.getMessage());
		} catch (Throwable th) {
			return ApiStatus.valueOf(-1, th.getMessage());
		}
	}

	/**
	 * Builds AliPayConfig directly from result on the success code. An empty reply, another code
	 * or a JSON error return null.
	 */
	@Override
	public AliPayConfig getAliPayConfig(String orderId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_CFG_ALI_PAY_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject jObj = jresult.optJSONObject("result");
				return new AliPayConfig(jObj);
			}
		} catch (JSONException ex) {
		}
		return null;
	}

	/**
	 * Posts order_id to FANGGO_BALANCE_PAY_API and returns the mapped status. An empty or
	 * unparseable reply returns null, so callers must test for null before calling isSuccess.
	 */
	@Override
	public ApiStatus payBalance(String orderId) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_BALANCE_PAY_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("order_id", String.valueOf(orderId)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			return ElvaRenApi.getState(code);
		} catch (JSONException ex) {
		}
		return null;
	}

	@Override
	public void saveReplyDemo(ReplyDemoVo rvo) {
		// The key is ReplyDemoVo followed by the question id, so question 123 uses ReplyDemoVo123.
		// Saving again overwrites the earlier draft. commit writes synchronously before returning.
		this.m_DataSource.getPublicSttorage().edit().putString("ReplyDemoVo" + rvo.quesid, rvo.toStoreString()).commit();
	}

	@Override
	public ReplyDemoVo tryGetReplyDemo(String quesId) {
		// Reads the key scheme that saveReplyDemo writes. A missing key yields the empty default
		// and therefore null. Otherwise the stored text is handed to the ReplyDemoVo string
		// constructor.
		SharedPreferences ps = this.m_DataSource.getPublicSttorage();
		ps.edit();
		String demostring = ps.getString("ReplyDemoVo" + quesId, "");
		if (Misc.isEmpty(demostring)) {
			return null;
		} else {
			return new ReplyDemoVo(demostring);
		}
	}

	/**
	 * Posts qid and a reason to the refund endpoint and returns the mapped status. It returns null
	 * when the reply is empty or not JSON, and it has no login-free retry.
	 */
	@Override
	public ApiStatus applyRefundQues(String qid, String reason) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_APPLY_REFUND_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("qid", String.valueOf(qid)));
		nvps.add(new BasicNameValuePair("reason", String.valueOf(reason)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			return ElvaRenApi.getState(code);
		} catch (JSONException ex) {
		}
		return null;
	}

	/**
	 * Serves the cached tag page for cacheKey, passed through QuesTagPage.valueOf again. It
	 * returns null when nothing was cached for that key, for example before the first
	 * getQuesTagList call with that key that reported a positive count.
	 */
	@Override
	public QuesTagPage getQuesTagListCache(String cacheKey) {
		if (this.m_TagsMap == null) {
			return null;
		}
		QuesTagPage page = this.m_TagsMap.get(cacheKey);
		if (page != null) {
			return QuesTagPage.valueOf(page);
		}
		return null;
	}

	/**
	 * Fetches evaluations for a user token and page. count is read from the top level of the
	 * reply, not from result. data must be a single JSON object, because EvaluatePage is built
	 * from one object.
	 */
	@Override
	public EvaluatePage getEvaluatePage(String userToken, int currPage) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_QUES_EV_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		nvps.add(new BasicNameValuePair("user_token", String.valueOf(userToken)));
		nvps.add(new BasicNameValuePair("page", String.valueOf(currPage)));

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
				JSONObject jObj = jresult.optJSONObject("result");
				int count = jresult.optInt("count");
				Object data = jObj.opt("data");
				// When data is missing or is not an object, for example an array, an empty
				// EvaluatePage is returned without a count or current page.
				if (data instanceof JSONObject == false) {
					return new EvaluatePage();
				}
				EvaluatePage page = new EvaluatePage((JSONObject) data);
				page.totalCount = count;
				page.currPage = currPage;
				return page;
			}
		} catch (JSONException ex) {
		}
		return null;
	}

	/**
	 * Fetches a page from FANGGO_EDUPAGE_API. It is the only request method here that accepts a
	 * null current city, in which case it leaves city_code out. An empty reply, a failure code or
	 * a JSON error return null.
	 */
	@Override
	public EduDataPage getFlashNewsList(int currPage) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_EDUPAGE_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		GisMap currCity = m_SystemService.getCurrCity();
		if (currCity != null) {
			nvps.add(new BasicNameValuePair("city_code", currCity.indexKeys));
		}
		nvps.add(new BasicNameValuePair("page", String.valueOf(currPage)));
		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key)) {
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		
		String respstring = this.m_DataSource.getTransport().invoke(post);
		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			JSONObject jObj = jresult.optJSONObject("result");
			if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode && jObj != null) {
				int count = jObj.optInt("count");
				// page_size from the reply is stored as totalPage. For page_size 10, totalPage
				// becomes 10.
				int page_size = jObj.optInt("page_size");
				JSONArray jArrs = jObj.optJSONArray("data");
				List<EduPage> eduPages = new ArrayList<EduPage>(jArrs.length());
				// Every array entry is passed on unfiltered, including the null that optJSONObject
				// gives for a non-object entry. The list length therefore always equals the array
				// length.
				for (int i = 0; i < jArrs.length(); i++) {
					eduPages.add(new EduPage(jArrs.optJSONObject(i)));
				}
				EduDataPage eduDataPage = new EduDataPage();
				eduDataPage.datas = eduPages;
				eduDataPage.totalPage = page_size;
				eduDataPage.totalCount = count;
				eduDataPage.currPage = currPage;
				return eduDataPage;
			}
		} catch (JSONException ex) {
		}

		return null;
	}

	
	/**
	 * Posts qid and quality_score, plus comment when it is not empty, and returns the mapped
	 * status. An empty or unparseable reply returns null.
	 */
	@Override
	public ApiStatus evaluateQuestion(EvaluateParam param) {
		HttpPost post = new HttpPost(ElvaRenApi.FANGGO_EVALUATE_QUES_API);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("qid", String.valueOf(param.qid)));
		nvps.add(new BasicNameValuePair("quality_score", String.valueOf(param.quality_score)));

		if (!Misc.isEmpty(param.comment)) {
			nvps.add(new BasicNameValuePair("comment", String.valueOf(param.comment)));
		}

		String login_key = m_SystemService.genParamsLoginKey();
		if (!Misc.isEmpty(login_key))
			nvps.add(new BasicNameValuePair("login_key", String.valueOf(login_key)));

		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {}
		String respstring = this.m_DataSource.getTransport().invoke(post);

		if (Misc.isEmpty(respstring)) {
			return null;
		}

		try {
			JSONObject jresult = new JSONObject(respstring);
			int code = jresult.optInt("code");
			ApiStatus as = ElvaRenApi.getState(code);
			return as;
		} catch (JSONException ex) {
			return null;
		}
	
	}
}
