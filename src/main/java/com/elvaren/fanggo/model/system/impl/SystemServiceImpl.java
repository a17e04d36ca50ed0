/*
 * Implements SystemService on top of a DataSource. Session data, search histories and city choices
 * are kept in the SharedPreferences returned by getPublicSttorage. Remote calls are form-encoded
 * HttpPosts sent through the data source's transport, and their JSON replies are parsed into value
 * objects. The login methods store the key, the time and the user JSON and then pass the key and
 * user token to setAuth; tryAutoLogin replays that from storage, while updateLoginUserInfo,
 * logoutAccount and loginPassDue clear or refresh it. Most remote calls read a 'code' field, map
 * it through ElvaRenApi.getState and parse 'result' only on success. The city list and the search
 * hot keys are cached in memory, and updateCurrCity drops the hot-key cache so the next lookup
 * refetches with the new city code.
 */
package com.elvaren.fanggo.model.system.impl;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.AppConfig;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.ImgCropData;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.model.system.vo.GisMapPage;
import com.elvaren.fanggo.model.system.vo.HotKey;
import com.elvaren.fanggo.model.system.vo.MainPageModel;
import com.elvaren.fanggo.model.system.vo.PicVo;
import com.elvaren.fanggo.model.system.vo.QuesTips;
import com.elvaren.fanggo.model.system.vo.RsPicVo;
import com.elvaren.fanggo.model.system.vo.ToolBarItem;
import com.elvaren.fanggo.model.system.vo.ToolBarItemPage;
import com.elvaren.fanggo.model.system.vo.VersionVo;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds three kinds of in-memory state: the question tip lists loaded at
 * construction, the city list cache, and the hot-key cache with its timestamp. Everything else
 * lives in the data source's shared preferences, so it is still there for a newly created
 * instance.
 */
public class SystemServiceImpl implements SystemService {

    /**
     * Supplies both the shared preferences used for every persisted value in this class and the
     * transport that sends each HttpPost. It also receives the setAuth and resetAuth calls made on
     * login and logout.
     */
    DataSource m_DataSource;

    /**
     * Filled only by a successful loadCityList and returned as-is by getCitys; until then it is
     * null and getCitys returns an empty list.
     */
    protected List<GisMap> m_CityCache;

    protected List<QuesTips> m_CommonAskQaTips;

    protected List<ToolBarItem> m_ToolBarItems;

    protected long m_LastUpdate;

    /**
     * Time in milliseconds of the last successful hot-key fetch; it starts at 0. While m_HotKeys
     * is non-empty, this keeps getSearchHotKey from refetching for 24 hours.
     */
    protected long m_HotKeyLastUpdate;

    /**
     * Hot keys fetched for the city that was current at fetch time; updateCurrCity sets this to
     * null so that a city change forces a refetch.
     */
    protected List<HotKey> m_HotKeys;

    /**
     * The tip lists are built only here, so the three tip getters return the same list objects
     * from ElvaRenApi for the whole life of this instance.
     */
    public SystemServiceImpl(DataSource dataSource) {
        m_DataSource = dataSource;

        initQuesTips();

        m_LastUpdate = 0;
    }

    protected List<QuesTips> m_WalletQaTips;

    protected List<QuesTips> m_RewardAskQaTips;

    private void initQuesTips() {
        m_WalletQaTips = ElvaRenApi.initWalletQuesTips();
        m_CommonAskQaTips = ElvaRenApi.initCommonAskTips();

        m_RewardAskQaTips = ElvaRenApi.initRewardAskTips();
    }

    /**
     * Persists the login key, the current time and the user's store string, each through its own
     * edit() and synchronous commit(), before calling setAuth. getCurrLoginKey, getCurrLoginTime,
     * getCurrUser and tryAutoLogin read these stored values back later.
     */
    @Override
    public void markMobileLogin(String key, AnswererInfo userInfo) {
        SharedPreferences sharedPreferences = m_DataSource.getPublicSttorage();
        sharedPreferences.edit().putString(AppConfig.SYS_CONFIG_WX_LOGIN_KEY, key).commit();
        sharedPreferences.edit().putLong(AppConfig.SYS_CONFIG_WX_LOGIN_TIME, System.currentTimeMillis()).commit();
        sharedPreferences.edit().putString(AppConfig.SYS_CONFIG_WX_USER, userInfo.toStoreString()).commit();

        // begin setAuth
        m_DataSource.setAuth(key, userInfo.user_token);
    }

    /**
     * Works like markMobileLogin but also stores wxCode under SYS_CONFIG_WXCODE; no method in this
     * class reads that value back.
     */
    @Override
    public void markWxLogin(String wxCode, String key, AnswererInfo userInfo) {
        SharedPreferences sharedPreferences = m_DataSource.getPublicSttorage();
        sharedPreferences.edit().putString(AppConfig.SYS_CONFIG_WX_LOGIN_KEY, key).commit();
        sharedPreferences.edit().putString(AppConfig.SYS_CONFIG_WXCODE, wxCode).commit();
        sharedPreferences.edit().putLong(AppConfig.SYS_CONFIG_WX_LOGIN_TIME, System.currentTimeMillis()).commit();
        sharedPreferences.edit().putString(AppConfig.SYS_CONFIG_WX_USER, userInfo.toStoreString()).commit();

        // begin setAuth
        m_DataSource.setAuth(key, userInfo.user_token);
    }

    /**
     * Returns an empty string, not null, when no key is stored or after logoutAccount has blanked
     * it.
     */
    @Override
    public String getCurrLoginKey() {
        String loginKey = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_WX_LOGIN_KEY, "");
        return loginKey;
    }

    /**
     * A stored time of 0 means there is no login. Both logoutAccount and a rejected
     * updateLoginUserInfo write 0, so this returns null after either of them.
     */
    @Override
    public Date getCurrLoginTime() {
        long lastLoginLong = m_DataSource.getPublicSttorage().getLong(AppConfig.SYS_CONFIG_WX_LOGIN_TIME, 0);
        if (0 == lastLoginLong) {
            return null;
        }
        return new Date(lastLoginLong);
    }

    /**
     * Rebuilds the user from the JSON written by toStoreString. It returns null when nothing is
     * stored, after logoutAccount has blanked the value, or when the stored text is not valid
     * JSON.
     */
    @Override
    public AnswererInfo getCurrUser() {
        String acc = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_WX_USER, "");
        if (Misc.isEmpty(acc))
            return null;

        try {
            JSONObject jsonObject = new JSONObject(acc);
            return new AnswererInfo(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes the stored user from the server using the current login key; it does nothing when
     * there is no key or the reply is empty.
     */
    @Override
    public void updateLoginUserInfo() {
        String loginKey = getCurrLoginKey();
        if (Misc.isEmpty(loginKey)) {
            return;
        }

        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_ANSWERERINFO_API);
        List<NameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
        try {
            // If UTF-8 encoding were reported as unsupported, the exception is swallowed and the
            // post is sent without a form body.
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
        }
        String json = m_DataSource.getTransport().invoke(post);
        if (Misc.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            String responseCode = jsonObj.optString("code");
            // Any code other than the string "0" (compared ignoring case) counts as a rejection:
            // auth is reset and the login time is zeroed. The key and user JSON stay stored, so
            // getCurrUser still returns the old user and a later tryAutoLogin would pass them to
            // setAuth again.
            if (!"0".equalsIgnoreCase(responseCode)) {
                m_DataSource.resetAuth();

                m_DataSource.getPublicSttorage().edit().putLong(AppConfig.SYS_CONFIG_WX_LOGIN_TIME, 0).commit();
                return;
            }

            // On success only the stored user JSON is replaced; setAuth is not called here.
            JSONObject resultJson = jsonObj.optJSONObject("result");
            if (resultJson instanceof JSONObject) {
                JSONObject dataJson = resultJson.optJSONObject("data");
                if (dataJson instanceof JSONObject) {
                    AnswererInfo answererInfo = new AnswererInfo(dataJson);
                    m_DataSource.getPublicSttorage().edit().putString(AppConfig.SYS_CONFIG_WX_USER, answererInfo.toStoreString()).commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores auth from storage; it is the presence of a stored, parseable user that decides
     * whether setAuth is called.
     */
    @Override
    public void tryAutoLogin() {
        AnswererInfo answererInfo = getCurrUser();
        if (null != answererInfo) {
            String loginKey = getCurrLoginKey();
            m_DataSource.setAuth(loginKey, answererInfo.user_token);
        }
    }

    /**
     * Moves item to the front of the ';'-separated history, drops any earlier entry equal to it
     * ignoring case, and keeps at most five entries. Example: stored "a;b;c;d;e;f" with item "c"
     * gives "c;a;b;d;e", because f is reached once the list already holds five entries.
     */
    @Override
    public void markSearchHis(String item) {
        if (Misc.isEmpty(item))
            return;

        SharedPreferences preferences = m_DataSource.getPublicSttorage();
        SharedPreferences.Editor editor = preferences.edit();

        String str = preferences.getString(AppConfig.SYS_CONFIG_SEARCH_HIS, "");
        // The first entry is stored as-is with no separator. An item that contains ';' would later
        // be read back as several entries, because every reader splits on ';'.
        if (Misc.isEmpty(str)) {
            editor.putString(AppConfig.SYS_CONFIG_SEARCH_HIS, item).commit();
            return;
        }

        // String.split drops trailing empty strings; empty segments elsewhere are filtered out by
        // the isEmpty check below.
        String[] tmp = str.split(";");

        List<String> restData = new ArrayList<String>(tmp.length);
        restData.add(item);
        for (String sub : tmp) {
            if (!sub.equalsIgnoreCase(item)
                    && !Misc.isEmpty(sub)) {
                if (restData.size() < 5) {
                    restData.add(sub);
                } else {
                    break;
                }
            }
        }

        editor.putString(AppConfig.SYS_CONFIG_SEARCH_HIS, Misc.componentsJoinedByString(restData, ";")).commit();
    }

    /**
     * Rewrites the history without any entry equal to item ignoring case, also dropping empty
     * segments, and keeps the order of the rest. Example: "a;B;c" with item "b" becomes "a;c".
     */
    @Override
    public void delSearchHis(String item) {
        if (Misc.isEmpty(item))
            return;

        SharedPreferences preferences = m_DataSource.getPublicSttorage();
        SharedPreferences.Editor editor = preferences.edit();

        String str = preferences.getString(AppConfig.SYS_CONFIG_SEARCH_HIS, "");
        if (Misc.isEmpty(str)) {
            return;
        }

        String[] tmp = str.split(";");

        List<String> restData = new ArrayList<String>(tmp.length);
        for (String sub : tmp) {
            if (!sub.equalsIgnoreCase(item) && !Misc.isEmpty(sub)) {
                restData.add(sub);
            }
        }

        editor.putString(AppConfig.SYS_CONFIG_SEARCH_HIS, Misc.componentsJoinedByString(restData, ";")).commit();
    }

    /**
     * Writes an empty string instead of removing the key; getSearchHislist treats both cases the
     * same way and returns an empty list.
     */
    @Override
    public void clearSearchHis() {
        m_DataSource.getPublicSttorage().edit().putString(AppConfig.SYS_CONFIG_SEARCH_HIS, "").commit();
    }

    /**
     * Splits the stored history on ';' and skips empty segments, so the list comes out newest
     * first, in the order markSearchHis builds it. The empty case returns the immutable
     * Collections.emptyList(); otherwise a new ArrayList is returned.
     */
    @Override
    public List<String> getSearchHislist() {
        String str = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_SEARCH_HIS, "");

        if (Misc.isEmpty(str)) {
            return Collections.emptyList();
        }

        String[] tmp = str.split(";");
        List<String> ret = new ArrayList<String>(0);

        if (null != tmp && tmp.length > 0) {
            for (String item : tmp) {
                if (!Misc.isEmpty(item)) {
                    ret.add(item);
                }
            }
        }

        return ret;
    }

    /**
     * Returns a new list of seven fixed keywords split from one ';'-joined literal; nothing is
     * read from storage or the network.
     */
    @Override
    public List<String> getHotSearchlist() {
        String hot = "公积金;地铁;征信;户型;税费;公寓;买房";
        String[] tmp = hot.split(";");
        List<String> ret = new ArrayList<String>(0);

        if (null != tmp && tmp.length > 0) {
            for (String item : tmp) {
                if (!Misc.isEmpty(item)) {
                    ret.add(item);
                }
            }
        }

        return ret;
    }

    /**
     * Asks the server to crop the image at url using the x, y, width and height from imgCropData,
     * and adds login_key only when one is stored. It returns null when the form cannot be encoded
     * or the reply is not valid JSON; an empty reply gives an RsPicVo whose status code is -1.
     */
    @Override
    public RsPicVo resizeImage(ImgCropData imgCropData, String url) {
        List<NameValuePair> param = new ArrayList<>();

        String loginkey = getCurrLoginKey();

        if (!Misc.isEmpty(loginkey))
            param.add(new BasicNameValuePair("login_key", String.valueOf(loginkey)));

        param.add(new BasicNameValuePair("url", String.valueOf(url)));
        param.add(new BasicNameValuePair("x", String.valueOf(imgCropData.x)));
        param.add(new BasicNameValuePair("y", String.valueOf(imgCropData.y)));
        param.add(new BasicNameValuePair("resize_width", String.valueOf(imgCropData.width)));
        param.add(new BasicNameValuePair("resize_height", String.valueOf(imgCropData.height)));

        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_RESIZE_PIC_API);
        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        String json = m_DataSource.getTransport().invoke(post);
        RsPicVo result = new RsPicVo();

        if (Misc.isEmpty(json)) {
            result.status = ApiStatus.valueOf(-1, "没有返回数据");
            return result;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int responseCode = jsonObj.optInt("code");

            // The status is mapped for every code, but url is filled only when the code is 0 and a
            // 'result' object is present.
            result.status = ElvaRenApi.getState(responseCode);

            if (responseCode == 0) {
                JSONObject response = jsonObj.optJSONObject("result");

                if (response instanceof JSONObject) {
                    result.url = response.optString("url");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Blanks the key, login time and user through one editor; each commit() writes all edits made
     * so far, so after the third commit all three are cleared. Search history and city settings
     * are not touched. resetAuth then clears auth in the data source.
     */
    @Override
    public void logoutAccount() {
        SharedPreferences storage = m_DataSource.getPublicSttorage();

        SharedPreferences.Editor m_Editor = storage.edit();
        m_Editor.putString(AppConfig.SYS_CONFIG_WX_LOGIN_KEY, "").commit();
        m_Editor.putLong(AppConfig.SYS_CONFIG_WX_LOGIN_TIME, 0).commit();
        m_Editor.putString(AppConfig.SYS_CONFIG_WX_USER, "").commit();

        m_DataSource.resetAuth();
    }

    /**
     * Same as getCurrLoginKey, except that a missing key gives null instead of an empty string;
     * callers check it with Misc.isEmpty before adding a login_key field.
     */
    @Override
    public String genParamsLoginKey() {
        String key = getCurrLoginKey();
        if (!Misc.isEmpty(key)) {
            return key;
        }

        return null;
    }

    /**
     * Sends mobile and type as form fields; String.valueOf turns a null argument into the text
     * "null". An empty reply gives code -1, malformed JSON gives -1 with the parser's message, and
     * otherwise the status is mapped from 'code'.
     */
    @Override
    public ApiStatus sendSms(String mobile, String type) {
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_SENDMSG_API);
        List<NameValuePair> param = new ArrayList<>();

        String loginkey = genParamsLoginKey();
        if (!Misc.isEmpty(loginkey)) {
            param.add(new BasicNameValuePair("login_key", String.valueOf(loginkey)));
        }

        param.add(new BasicNameValuePair("mobile", String.valueOf(mobile)));
        param.add(new BasicNameValuePair("type", String.valueOf(type)));
        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
        }
        String json = m_DataSource.getTransport().invoke(post);
        if (Misc.isEmpty(json)) {
            return ApiStatus.valueOf(-1, "接口调用失败");
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int responseCode = jsonObj.optInt("code");
            return ElvaRenApi.getState(responseCode);
        } catch (JSONException e) {
            return ApiStatus.valueOf(-1, e.getMessage());
        }
    }

    /**
     * Stores the located city without one trailing 市 character; city must be non-null and
     * non-empty, because substring(length - 1) throws on an empty string. The first located city
     * also becomes the last city when no last city has been stored yet.
     */
    @Override
    public void updateLocateCity(String city) {
        if ("市".equalsIgnoreCase(city.substring(city.length() - 1))) {
            city = city.substring(0, city.length() - 1);
        }
        m_DataSource.getPublicSttorage().edit().putString(AppConfig.SYS_CONFIG_LOCAL_CITY, city).commit();

        // The value is read with an empty default here, unlike in getLastCity, so a missing value
        // is detected rather than hidden behind the default city.
        if (Misc.isEmpty(m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_DF_CITY, ""))) {
            updateLastCity(city);
        }
    }

    @Override
    public String getLocateCity() {
        return m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_LOCAL_CITY, "");
    }

    @Override
    public void updateLastCity(String city) {
        // This key is read by getLastCity and checked by updateLocateCity.
        m_DataSource.getPublicSttorage().edit().putString(AppConfig.SYS_CONFIG_DF_CITY, city).commit();

        if (null == getLastCity()) {
            updateLastCity(city);
        }
    }

    /**
     * Never returns null: a missing or empty stored value yields the literal default city.
     */
    @Override
    public String getLastCity() {
        String df = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFIG_DF_CITY, "广州");
        if (Misc.isEmpty(df)) {
            return "广州";
        } else {
            return df;
        }
    }

    /**
     * Returns the same list object cached by the last successful loadCityList, or an immutable
     * empty list before any such call.
     */
    @Override
    public List<GisMap> getCitys() {
        if (null != m_CityCache) {
            return m_CityCache;
        }

        return Collections.emptyList();
    }

    /**
     * Unlike setRGSearchHis, this reads with the default city literal as the fallback. Before
     * anything is stored it returns a one-element list holding that city, while a stored empty
     * string gives an empty list.
     */
    @Override
    public List<String> getRGSearchHis() {
        String str = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFG_RG_HIS, "广州");

        if (Misc.isEmpty(str)) {
            return Collections.emptyList();
        }

        String[] tmp = str.split(";");
        List<String> ret = new ArrayList<>(tmp.length);

        for (String item : tmp) {
            if (!Misc.isEmpty(item)) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Puts city first and keeps up to four older distinct entries, five in all, comparing
     * case-sensitively. Example: stored "A;B;C;D;E" with city "C" gives "C;A;B;D;E", and city "F"
     * gives "F;A;B;C;D".
     */
    @Override
    public void setRGSearchHis(String city) {
        SharedPreferences storage = m_DataSource.getPublicSttorage();

        String oldCitys = storage.getString(AppConfig.SYS_CONFG_RG_HIS, "");
        SharedPreferences.Editor m_Editor = storage.edit();
        if (Misc.isEmpty(oldCitys)) {
            m_Editor.putString(AppConfig.SYS_CONFG_RG_HIS, city).commit();
            return;
        }

        String[] tmp = oldCitys.split(";");
        List<String> his = new ArrayList<>();
        his.add(city);
        for (String str : tmp) {
            if (his.size() > 4) {
                break;
            }
            if (!Misc.isEmpty(str) && !str.equals(city)) {
                his.add(str);
            }
        }

        m_Editor.putString(AppConfig.SYS_CONFG_RG_HIS, Misc.componentsJoinedByString(his, ";")).commit();
    }

    /**
     * Returns a new list of nine fixed city names on each call.
     */
    @Override
    public List<String> getListHotCitys() {
        List<String> hots = new ArrayList<>(9);
        hots.add("广州");
        hots.add("深圳");
        hots.add("佛山");
        hots.add("东莞");
        hots.add("惠州");
        hots.add("清远");
        hots.add("中山");
        hots.add("珠海");
        hots.add("汕头");
        return hots;
    }

    @Override
    public List<QuesTips> getWalletQuesTips() {
        return m_WalletQaTips;
    }

    @Override
    public List<QuesTips> getCommAskQuesTips() {
        return m_CommonAskQaTips;
    }

    @Override
    public List<QuesTips> getRewardAskQuesTips() {
        return m_RewardAskQaTips;
    }

    /**
     * Fetches the city list and sends the login key only if one exists. On success, totalCount
     * comes from the server's 'count' rather than from the number of parsed items, entries of
     * 'data' that are not objects are skipped, and the parsed list replaces m_CityCache. Any other
     * outcome leaves the cache as it was.
     */
    @Override
    public GisMapPage loadCityList() {
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_CITYS_API);
        List<NameValuePair> param = new ArrayList<>();

        String loginKey = genParamsLoginKey();
        if (!Misc.isEmpty(loginKey)) {
            param.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
        }

        String json = m_DataSource.getTransport().invoke(post);
        GisMapPage page = new GisMapPage();

        if (Misc.isEmpty(json)) {
            page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
            return page;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int responseCode = jsonObj.optInt("code");

            page.status = ElvaRenApi.getState(responseCode);

            JSONObject response = jsonObj.optJSONObject("result");
            // Parsing needs both the success code and a 'result' object; otherwise only the status
            // and a zero totalCount are set.
            if (responseCode == ElvaRenApi.API_STATE_SUCCESS.statusCode && response != null) {
                int count = response.optInt("count");

                JSONArray array = response.optJSONArray("data");

                List<GisMap> datas = new ArrayList<GisMap>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    if (item instanceof JSONObject) {
                        GisMap gisMap = new GisMap(item);

                        datas.add(gisMap);
                    }
                }

                page.datas = datas;
                page.totalCount = count;

                m_CityCache = datas;
            } else {
                page.totalCount = 0;
            }
        } catch (JSONException e) {
            page.status = ApiStatus.valueOf(-1, e.getMessage());
        }

        return page;
    }

    /**
     * Returns a new list of five fixed sections in the order they are added, each pairing a label
     * with a MainPageModel mark constant.
     */
    @Override
    public List<MainPageModel> getMainPageModels() {
        List<MainPageModel> models = new ArrayList<>(5);
        models.add(MainPageModel.valueOf("顶部数据", MainPageModel.MODEL_MARK_PAGE_TOP));
        models.add(MainPageModel.valueOf("最新问答", MainPageModel.MODEL_MARK_NEWASK));
        models.add(MainPageModel.valueOf("今日关注", MainPageModel.MODEL_MARK_TODAY_ATT));
        models.add(MainPageModel.valueOf("分类问答", MainPageModel.MODEL_MARK_CLASSIFY));
        models.add(MainPageModel.valueOf("购房公开课", MainPageModel.MODEL_MARK_OPEN_CLASS));
        return models;
    }

    /**
     * Fetches toolbar items for the current city, sending its indexKeys as city_code. Every
     * failure after the request, Throwable included, is caught and reported as status -1 with the
     * exception's message. The parsed items are returned only in the page; nothing is cached.
     */
    @Override
    public ToolBarItemPage getToolBarItems() {
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_TOOLBARS_API);
        List<NameValuePair> param = new ArrayList<>();

        GisMap gisMap = getCurrCity();
        param.add(new BasicNameValuePair("city_code", gisMap.indexKeys));

        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {

        }
        String json = m_DataSource.getTransport().invoke(post);

        ToolBarItemPage page = new ToolBarItemPage();
        // An empty reply sets status -1, but control still continues into the parse below, and
        // when that parse fails its catch replaces the status with the exception's message.
        if (Misc.isEmpty(json)) {
            page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int responseCode = jsonObj.optInt("code");

            page.status = ElvaRenApi.getState(responseCode);

            JSONObject response = jsonObj.optJSONObject("result");
            if (responseCode == ElvaRenApi.API_STATE_SUCCESS.statusCode && response != null) {

                int count = response.optInt("count");
                JSONArray array = response.optJSONArray("data");

                List<ToolBarItem> datas = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject item = array.optJSONObject(i);
                    if (item instanceof JSONObject) {
                        ToolBarItem toolBarItem = new ToolBarItem(item);

                        datas.add(toolBarItem);
                    }
                }

                page.datas = datas;
                page.totalCount = count;
            } else {
                page.totalCount = 0;
            }
        } catch (JSONException e) {
            page.status = ApiStatus.valueOf(-1, e.getMessage());
        } catch (Throwable e) {
            page.status = ApiStatus.valueOf(-1, e.getMessage());
        }

        return page;
    }

    /**
     * Ignores null. Stores the city's store string under the literal key read by getCurrCity, and
     * clears the hot-key cache because those keys were fetched for the previous city code.
     */
    @Override
    public void updateCurrCity(GisMap gisMap) {
        if (null == gisMap)
            return;

        m_DataSource.getPublicSttorage().edit().putString("last_select_city", gisMap.toStoreString()).commit();
        m_HotKeys = null;
    }

    /**
     * Falls back to a fixed default GisMap when nothing is stored or the stored text is not valid
     * JSON, so getToolBarItems and getSearchHotKey always get a non-null city.
     */
    @Override
    public GisMap getCurrCity() {
        String jsonStr = m_DataSource.getPublicSttorage().getString("last_select_city", "");
        if (!Misc.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                return new GisMap(jsonObject);
            } catch (JSONException e) {
            }
        }

        return GisMap.valueOf("广州市", "440100");
    }

    /**
     * Uploads the image at filepath as a multipart form carrying pic_type and, when present,
     * login_key. It returns a PicVo built from 'result' only on the success code; a null upload
     * reply, non-JSON text, another code or any other Throwable gives null.
     */
    @Override
    public PicVo uploadImg(String filepath, String type) {
        Map<String, String> body = new HashMap<>(2);
        body.put("pic_type", type);

        String key = genParamsLoginKey();
        if (!Misc.isEmpty(key)) {
            body.put("login_key", key);
        }

        try {
            String result = uploadFile(new File(filepath), ElvaRenApi.FANGGO_PIC_UPLOAD_API, body);
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            ElvaRenApi.getState(code);

            if (ElvaRenApi.API_STATE_SUCCESS.statusCode == code) {
                JSONObject picJson = jsonObject.optJSONObject("result");

                PicVo picVo = new PicVo(picJson);
                return picVo;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Decodes the file into a Bitmap and recompresses it in memory as JPEG at quality 50, so the
     * bytes sent are not the original file. It writes each param entry as a form-data part, then
     * the picture as part "pic" with filename pic.jpg, then the closing boundary. The response
     * body is returned only for HTTP 200; a null file, another status or an IOException gives
     * null, and an opened connection is always disconnected.
     */
    public String uploadFile(File file, String RequestURL, Map<String, String> param) {
        HttpURLConnection conn = null;
        String BOUNDARY = "AaB03x";
        try {
            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            if (file != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
                OutputStream outputSteam = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(outputSteam);
                StringBuffer sb = new StringBuffer();
                // Each field part is the boundary line, a Content-Disposition header naming the
                // field, a blank line, then the value; for key k and value v this yields
                // "--AaB03x\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n".
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    sb.append("--");
                    sb.append(BOUNDARY);
                    sb.append("\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    sb.append(entry.getValue());
                    sb.append("\r\n");
                }

                sb.append("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"pic\"; filename=\"pic.jpg\"").append("\r\n")
                        .append("Content-Type:image/pjpeg").append("\r\n")
                        .append("\r\n");

                // The headers and field values go out first in a single write, then the JPEG bytes
                // are copied in 1024-byte chunks.
                dos.write(sb.toString().getBytes());
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(b)) != -1) {
                    dos.write(b, 0, len);
                }
                inputStream.close();
                // The CRLF ends the file part, and the boundary followed by "--" marks the end of
                // the whole multipart body.
                dos.write("\r\n".getBytes());
                dos.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());

                dos.flush();
                dos.close();
                // The bitmap is recycled once its bytes have been written, which frees its pixels
                // before the method waits for the server's reply.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                // getResponseCode() completes the request and waits for the status line; only a
                // 200 reply has its body read, with a newline appended after every line.
                conn.getResponseCode();
                if (conn.getResponseCode() == 200) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sBuilder = new StringBuilder();

                    for (String line = null; (line = rd.readLine()) != null; ) {
                        sBuilder.append(line).append("\n");
                    }
                    rd.close();

                    return sBuilder.toString();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Treats a status equal to API_STATE_NO_LOGIN as an expired session: it logs out, clearing the
     * stored key, time and user, and returns true. A null or any other status returns false and
     * changes nothing.
     */
    @Override
    public boolean loginPassDue(ApiStatus apiStatus) {
        if (null == apiStatus)
            return false;

        if (apiStatus.statusCode == ElvaRenApi.API_STATE_NO_LOGIN.statusCode) {
            logoutAccount();
            return true;
        }

        return false;
    }

    /**
     * Sends user_token, size and is_ours set to 1, and adds the login key only when one is stored.
     */
    @Override
    public Bitmap getAvatar(String userToken, int size) {
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_GET_AVATAR_API);
        List<NameValuePair> param = new ArrayList<>();

        param.add(new BasicNameValuePair("user_token", userToken));
        param.add(new BasicNameValuePair("size", String.valueOf(size)));
        param.add(new BasicNameValuePair("is_ours", String.valueOf(1)));

        String loginKey = genParamsLoginKey();
        if (!Misc.isEmpty(loginKey)) {
            param.add(new BasicNameValuePair("login_key", String.valueOf(loginKey)));
        }

        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {

        }

        m_DataSource.getTransport().invoke(post);

        return null;
    }

    /**
     * Serves the cached hot keys while the cache is non-empty and younger than 24 hours (1000 * 60
     * * 60 * 24 = 86,400,000 ms); otherwise it fetches 'keywords' for the current city code.
     * Example: keys fetched at time t are returned from cache at t + 86,399,999 and refetched at t
     * + 86,400,000. An empty cached list is always refetched.
     */
    @Override
    public List<HotKey> getSearchHotKey() {
        if (null != m_HotKeys && m_HotKeys.size() > 0) {
            if (System.currentTimeMillis() - m_HotKeyLastUpdate < 1000 * 60 * 60 * 24) {
                return m_HotKeys;
            }
        }

        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_CFG_KEYWORD_API);
        List<NameValuePair> param = new ArrayList<>();

        GisMap gisMap = getCurrCity();
        param.add(new BasicNameValuePair("city_code", gisMap.indexKeys));

        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {

        }
        String json = m_DataSource.getTransport().invoke(post);

        ToolBarItemPage page = new ToolBarItemPage();
        if (Misc.isEmpty(json)) {
            page.status = ApiStatus.valueOf(-1, "没有返回有效数据");
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            int responseCode = jsonObj.optInt("code");

            page.status = ElvaRenApi.getState(responseCode);

            // Only this success path replaces the cache and its timestamp. An error code, bad JSON
            // or any Throwable returns an immutable empty list and keeps the old cache, which
            // still expires by its own timestamp.
            if (responseCode == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
                JSONObject response = jsonObj.optJSONObject("result");

                JSONArray hotkeys = response.optJSONArray("keywords");

                List<HotKey> retData = new ArrayList<>(hotkeys.length());
                for (int i = 0; i < hotkeys.length(); ++i) {
                    JSONObject item = hotkeys.optJSONObject(i);
                    if (item instanceof JSONObject) {
                        HotKey hotKey = new HotKey(item);
                        retData.add(hotKey);
                    }
                }

                m_HotKeys = retData;
                m_HotKeyLastUpdate = System.currentTimeMillis();
                return retData;
            }
        } catch (JSONException e) {
            return Collections.emptyList();
        } catch (Throwable e) {
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }

    /**
     * Posts an empty form and returns null on an empty reply, on a code other than success, or on
     * any Throwable while parsing.
     */
    @Override
    public VersionVo checkUpdate() {
        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_CHECKUPDATE);
        List<NameValuePair> param = new ArrayList<>();

        try {
            post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {

        }
        String json = m_DataSource.getTransport().invoke(post);

        if (Misc.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);

            int code = jsonObject.optInt("code");
            ElvaRenApi.getState(code);

            if (code == ElvaRenApi.API_STATE_SUCCESS.statusCode) {
                JSONObject responseJson = jsonObject.optJSONObject("result");
                JSONObject data = responseJson.optJSONObject("data");

                VersionVo versionVo = new VersionVo(data);
                // hasNew is set to true only when the server's version compares greater than the
                // data source's version through compareTo; otherwise it keeps whatever value the
                // VersionVo constructor gave it.
                if (versionVo.version.compareTo(m_DataSource.getVersion()) > 0) {
                    versionVo.hasNew = true;
                }

                return versionVo;
            }
        } catch (Throwable e) {
        }

        return null;
    }
}
