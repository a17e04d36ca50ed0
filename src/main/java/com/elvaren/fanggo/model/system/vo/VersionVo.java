/*
 * Update-check result read from the version and download_url keys. hasNew is not taken from the
 * JSON, so it stays false until set outside this constructor.
 */
package com.elvaren.fanggo.model.system.vo;

import org.json.JSONObject;

public class VersionVo {
    public String version;
    public String url;
    public boolean hasNew;

    public VersionVo(JSONObject json_data) {
        this.version = json_data.optString("version");
        this.url = json_data.optString("download_url");
        this.hasNew = false;
    }
}
