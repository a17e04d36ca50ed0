/*
 * Declares loading ads by type and reading or saving the cached start-screen ad.
 */
package com.elvaren.fanggo.model.ad;

import com.elvaren.fanggo.model.ad.vo.AdInfo;

import java.util.List;

public interface AdService {
    List<AdInfo> loadAdList(int type);
    AdInfo getStartAdInfo();
    void saveStartAdInfo(List<AdInfo> adList) ;
}
