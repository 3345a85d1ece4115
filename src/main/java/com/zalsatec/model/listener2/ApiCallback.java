/*
 * Single-method callback that receives a status code and JSON data together.
 */
package com.zalsatec.model.listener2;

import org.json.JSONObject;

public interface ApiCallback {
    /**
     * 给出StatusCode和返回的Json数据
     */
    public void onResponse(int statusCode, JSONObject data);
}
