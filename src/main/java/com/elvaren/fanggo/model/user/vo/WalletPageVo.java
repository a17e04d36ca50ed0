/*
 * Holds one wallet page: the user's amounts from the user object and trade records from the record
 * array. It has helpers to test for records and to append them.
 */
package com.elvaren.fanggo.model.user.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletPageVo {

    public UserAmount userAmount;
    public List<TradeRecord> records;
    public int page;

    /**
     * A missing user object leaves userAmount null. Non-object record entries are skipped. page is
     * not set here and stays 0.
     */
    public WalletPageVo(JSONObject json) {
        JSONObject jsonUser = json.optJSONObject("user");
        if (jsonUser != null)
            this.userAmount = new UserAmount(jsonUser);

        this.records = new ArrayList<>();
        JSONArray jsonRecord = json.optJSONArray("record");
        if (jsonRecord != null) {
            for (int i=0; i<jsonRecord.length(); i++) {
                JSONObject rjson = jsonRecord.optJSONObject(i);
                if (rjson != null) {
                    this.records.add(new TradeRecord(rjson));
                }
            }
        }

    }

    public boolean isEmpty() {
        return this.records == null || this.records.size() == 0;
    }

    /**
     * Appends to the list; a null argument is ignored.
     */
    public void addDatas(List<TradeRecord> list) {
        if (list == null)
            return;

        if (this.records == null) {
            this.records = new ArrayList<>(list.size());
        }

        this.records.addAll(list);
    }

}
