/*
 * Serialises any object to JSON text through fastjson's JSON.toJSONString.
 */
package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects.
 */
public class JSONObject {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
