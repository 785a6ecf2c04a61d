// Stand-in for the host's JSON serialization, through fastjson; dates are written as "yyyy-MM-dd HH:mm:ss".
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss");
    }
}
