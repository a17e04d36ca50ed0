/*
 * Carries the block reason and the block start and end times from a block lookup, plus the
 * ApiStatus of that request.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.base.tool.DateHelper;
import com.elvaren.base.tool.Misc;
import com.elvaren.fanggo.ApiStatus;

import org.json.JSONObject;

public class BlockInfo {
    public String reason;
    public ApiStatus state;

    public String block_start_time;
    public String block_end_time;

    public BlockInfo(JSONObject jsonResult, ApiStatus apiStatus) {

        this.reason = jsonResult.optString("reason");
        this.block_start_time = jsonResult.optString("block_start_time");
        this.block_end_time = jsonResult.optString("block_end_time");
        this.state = apiStatus;

    }

    /**
     * Multiplies DateHelper's difference between the parsed end and start times by 24, so a
     * difference of 3 gives 72.
     */
    public int getBlockHour() {
        return DateHelper.getDateDifference(Misc.parseDate(this.block_end_time), Misc.parseDate(this.block_start_time)) * 24;
    }
}
