/*
 * Converts between objects and JSON. Writing objects and parsing lists use fastjson's JSONObject.
 * Parsing a single object goes through the platform's SerializationUtils.
 */
package kd.taxc.rdesd.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JsonUtil {

    public JsonUtil() {
    }

    public static String toJson(Object src) {
        return JSONObject.toJSONString(src);
    }

    public static <T> T fromJson(String json, Class<T> clzz) {
        return (T)SerializationUtils.fromJsonString(json, clzz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clzz) {
        return JSONObject.parseArray(json, clzz);
    }
}
