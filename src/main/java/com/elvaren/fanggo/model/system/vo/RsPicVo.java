/*
 * Result of an image resize: the API status together with the resulting url.
 */
package com.elvaren.fanggo.model.system.vo;

import com.elvaren.fanggo.ApiStatus;

public class RsPicVo {
    public ApiStatus status;
    public String url;
}
