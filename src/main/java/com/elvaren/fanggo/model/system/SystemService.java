/*
 * Contract for app-wide services, grouped in this order: login session state, city selection and
 * search history, tips lists, image upload and crop, SMS sending, home page sections, search hot
 * keys, toolbar items, update check and avatars. Implementations return the value objects in the
 * vo package, and several of those are filled from JSON by their own constructors.
 */
package com.elvaren.fanggo.model.system;

import android.graphics.Bitmap;

import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ImgCropData;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.model.system.vo.GisMapPage;
import com.elvaren.fanggo.model.system.vo.HotKey;
import com.elvaren.fanggo.model.system.vo.MainPageModel;
import com.elvaren.fanggo.model.system.vo.PicVo;
import com.elvaren.fanggo.model.system.vo.QuesTips;
import com.elvaren.fanggo.model.system.vo.RsPicVo;
import com.elvaren.fanggo.model.system.vo.ToolBarItemPage;
import com.elvaren.fanggo.model.system.vo.VersionVo;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;

import java.util.Date;
import java.util.List;

public interface SystemService {
    /**
     * Session methods: the current login time, key and user, plus the operations that change login
     * state.
     */
    Date getCurrLoginTime();
    String getCurrLoginKey();
    String genParamsLoginKey();
    AnswererInfo getCurrUser();
    boolean loginPassDue(ApiStatus rs);
    void updateLoginUserInfo();
    void logoutAccount();
    void markWxLogin(String code, String msg, AnswererInfo uInfo);
    void markMobileLogin(String userCode, AnswererInfo uInfo);
    void tryAutoLogin();

    /**
     * City list, current, last and located city, and the search history kept as plain keyword
     * strings.
     */
    GisMapPage loadCityList();
    List<String> getHotSearchlist();
    GisMap getCurrCity();
    List<GisMap> getCitys();
    void updateCurrCity(GisMap city);
    List<String> getSearchHislist();
    List<String> getRGSearchHis();
    void setRGSearchHis(String keyword);
    void markSearchHis(String keyword);
    void delSearchHis(String keyword);
    void clearSearchHis();
    String getLastCity();
    void updateLastCity(String city);
    List<QuesTips> getRewardAskQuesTips();
    List<QuesTips> getCommAskQuesTips();
    List<QuesTips> getWalletQuesTips();
    List<String> getListHotCitys();
    /**
     * Upload returns a PicVo. Resizing takes crop data plus a path and returns an RsPicVo, which
     * carries an ApiStatus together with the resulting url.
     */
    PicVo uploadImg(String imgPath, String imgType);
    RsPicVo resizeImage(ImgCropData cropData, String imgPath);
    String getLocateCity();
    void updateLocateCity(String city);
    ApiStatus sendSms(String mobile, String action);
    List<MainPageModel> getMainPageModels();
    List<HotKey> getSearchHotKey();
    ToolBarItemPage getToolBarItems();
    VersionVo checkUpdate();
    /**
     * Returns an Android Bitmap built from a code and an integer mark.
     */
    Bitmap getAvatar(String code, int mark);
}
