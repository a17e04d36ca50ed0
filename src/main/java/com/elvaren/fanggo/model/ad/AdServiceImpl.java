/*
 * Fetches ad lists from the remote ad API and keeps one start-screen ad in local storage as JSON
 * text. loadAdList posts the ad type and the current city code through the data source's
 * transport, then parses the reply into AdInfo objects. saveStartAdInfo stores the first ad
 * through toAdStoreInfo, and getStartAdInfo parses that stored text back. setSystemService must be
 * called before loadAdList, because the city comes from that service.
 */
package com.elvaren.fanggo.model.ad;

import com.elvaren.base.DataSource;
import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.AppConfig;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.model.ad.vo.AdInfo;
import com.elvaren.fanggo.model.system.SystemService;
import com.elvaren.fanggo.model.system.vo.GisMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServiceImpl implements AdService {
    DataSource m_DataSource;
    SystemService m_SystemService;

    public AdServiceImpl(DataSource ds) {
        m_DataSource = ds;
    }

    public void setSystemService(SystemService system) {
        m_SystemService = system;
    }

    @Override
    public List<AdInfo> loadAdList(int type) {

        HttpPost post = new HttpPost(ElvaRenApi.FANGGO_AD_LIST_API);
        List<NameValuePair> nv = new ArrayList<>();
        // city_code is the current city's indexKeys, so the request follows whichever city is
        // selected at call time.
        GisMap city = m_SystemService.getCurrCity();
        nv.add(new BasicNameValuePair("type", String.valueOf(type)));
        nv.add(new BasicNameValuePair("city_code", city.indexKeys));
        try {
            post.setEntity(new UrlEncodedFormEntity(nv, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e1) {
        }

        String result = m_DataSource.getTransport().invoke(post);
        // A blank reply gives an empty list, never null. The same holds for a failed status, a
        // missing result or data field, and malformed JSON.
        if (Misc.isEmpty(result)) return Collections.emptyList();

        try {
            JSONObject json = new JSONObject(result);
            ApiStatus status = ElvaRenApi.getState(json.optInt("code"));
            if (status.isSuccess()) {
                JSONObject resultObj = json.optJSONObject("result");
                JSONArray dataArray = resultObj == null ? null : resultObj.optJSONArray("data");
                if (dataArray == null) return Collections.emptyList();
                List<AdInfo> adList = new ArrayList<>(dataArray.length());

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.optJSONObject(i);
                    // Array entries that are not objects are skipped, so the list can be shorter
                    // than the array.
                    if (obj instanceof JSONObject) adList.add(new AdInfo(obj));
                }
                return adList;
            } else return Collections.emptyList();
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public AdInfo getStartAdInfo() {
         // Missing or unparsable stored text yields null rather than an ad.
         String adStr = m_DataSource.getPublicSttorage().getString(AppConfig.SYS_CONFG_START_AD, "");
         if(Misc.isEmpty(adStr))
             return null;
         
         try {
            JSONObject json = new JSONObject(adStr);
            return new AdInfo(json);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void saveStartAdInfo(List<AdInfo> adList) {
        // A null or empty list leaves any stored ad unchanged; otherwise the first ad replaces it.
        if(adList == null || adList.size() == 0)
            return;
        AdInfo adinfo = adList.get(0);
        m_DataSource.getPublicSttorage().edit()
                        .putString(AppConfig.SYS_CONFG_START_AD, adinfo.toAdStoreInfo())
                        .commit();
    }
}
