/*
 * Holds one server reply and parses its body once, in the package-level setResult, into a JSON
 * object from which code, msg, data and keyed lists are read. A body that is not JSON leaves that
 * object null, so the getters fall back to "" or null and code stays equal to state. The bundle
 * map carries extra values alongside the reply.
 */
package net.duohuo.dhroid.net;

import com.google.gson.reflect.TypeToken;

import net.duohuo.dhroid.util.GsonTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应答: state 为HTTP状态(上传进度为0), result 为原始内容, 内容为 {"code":200,"msg":"","data":...}。
 * 没有 code 时 code 取 state。
 */
public class Response {

    public String method;
    public int state;
    public int code;
    public String msg = "";
    public String result;
    private JSONObject json;
    private final Map<String, Object> bundle = new HashMap<String, Object>();

    void setResult(int state, String result) {
        this.state = state;
        this.result = result;
        // Preset code to the HTTP status so that it stands when the body fails to parse or has no
        // code field; in the parse-failure case msg keeps its previous value.
        code = state;
        try {
            json = new JSONObject(result);
            code = json.optInt("code", state);
            msg = json.optString("msg", "");
        } catch (JSONException e) {
            json = null;
        }
    }

    public boolean isSuccess() {
        // Both layers must agree: state 200 with body {"code":401} gives code 401 and false, while
        // a non-JSON body with state 200 keeps code 200 and gives true.
        return state == 200 && code == 200;
    }

    public String getMsg() {
        return msg == null ? "" : msg;
    }

    /**
     * data 的 JSON 文本, 没有时为 ""
     */
    public String getData() {
        return json == null ? "" : json.optString("data", "");
    }

    /**
     * 把内容中 key 对应的数组解析为列表, 没有或不是数组时返回 null
     */
    public <T> List<T> getListFrom(Class<T> clazz, String key) {
        return json == null ? null : getListFromString(clazz, json.optString(key, null));
    }

    /**
     * 解析失败返回 null
     */
    public <T> List<T> getListFromString(Class<T> clazz, String jsonArray) {
        try {
            // getParameterized builds List<clazz> at run time so Gson creates clazz elements
            // instead of maps; Gson's parse errors are RuntimeExceptions and end here as null.
            return GsonTools.fromJson(jsonArray, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void addBundle(String key, Object value) {
        bundle.put(key, value);
    }

    public Object getBundle(String key) {
        return bundle.get(key);
    }
}
