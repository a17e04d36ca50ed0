/*
 * Holds a page result's API status and paging counts; success means status code zero, and empty
 * means zero total rows.
 */
package com.elvaren.fanggo.model;

import com.elvaren.fanggo.ApiStatus;

public class DataPageVo {
    public ApiStatus status;
    public int currPage; // 当前页
    public int totalCount; // 总条数
    public int totalPage; // 总页数
    
    public boolean isSuccess(){
        return status.statusCode == 0;
    }
    
    public boolean isEmpty() {
        return totalCount == 0;
    }
}
