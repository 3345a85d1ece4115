/*
 * Single-method callback handing over a status code with JSON data.
 */
package com.zalsatec.model.listener2;

import org.json.JSONObject;

public interface ResultCallback {

    public void onResult(int statusCode, JSONObject data);

}
