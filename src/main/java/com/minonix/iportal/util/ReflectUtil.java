package com.minonix.iportal.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 利用了java的反射完成对象的序列化 和反序列化
 *         利用了通用数据交换格式json
 */

public class ReflectUtil {

    /**
     * 将任意对象序列化为json字符串
     */

    public static String toJsonString(Object o) {
        return JSONObject.toJSONString(o);
    }

    public static <C> C fromJsonString(String str, Class<C> cls) {
        return JSONObject.parseObject(str, cls);
    }

}
