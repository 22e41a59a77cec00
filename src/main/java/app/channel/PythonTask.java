/*
 * Runs Python code for one method-channel call and posts each outcome as a Runnable through
 * activity.mainHandler; run() never answers the Result itself. With kind 0 it can pass config JSON
 * to proxy_handler.set_config and load a spider from apiUrl, replying with the load error if one
 * comes back. Any other kind maps the call's method name to a test_* function in spider_test and
 * turns its [data, error] reply into a map with success, error and data keys. Exceptions in either
 * path are caught and posted as replies too.
 */
package app.channel;

import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.example.selrenix.MainActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

public final class PythonTask implements Runnable {
    /**
     * 0 selects the config and spider-load path; every other value selects the spider_test
     * dispatch path.
     */
    public final int kind;
    public final MethodCall call;
    public final MainActivity activity;
    public final Result result;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    String siteKey = (String) call.argument("siteKey");
                    String apiUrl = (String) call.argument("apiUrl");
                    // Missing apiUrl, configJson and configDir become empty strings, so the length
                    // checks below treat empty and absent alike.
                    if (apiUrl == null) {
                        apiUrl = "";
                    }
                    String configJson = (String) call.argument("configJson");
                    if (configJson == null) {
                        configJson = "";
                    }
                    String configDir = (String) call.argument("configDir");
                    if (configDir == null) {
                        configDir = "";
                    }

                    Python py = Python.getInstance();
                    PyObject module = py.getModule("proxy_handler");

                    // set_config is skipped for empty JSON; configDir may still be empty when it
                    // runs.
                    if (configJson.length() > 0) {
                        module.callAttr("set_config", configJson, configDir);
                    }

                    // 加载爬虫，返回元组的第二项为错误信息
                    if (apiUrl.length() > 0) {
                        // The second load_spider argument is always empty here, and an empty
                        // apiUrl skips loading entirely.
                        List<PyObject> loadResult = module.callAttr("load_spider", apiUrl, "").asList();
                        // An error needs at least two items, a non-null second item, and text that
                        // is neither empty nor the literal "null". For example, a two-item reply
                        // whose second item prints as "null" still counts as success.
                        if (loadResult.size() >= 2 && loadResult.get(1) != null) {
                            String error = loadResult.get(1).toString();
                            if (!error.equals("null") && error.length() > 0) {
                                activity.mainHandler.post(new ResultReplyRunnable(result, error, 0));
                                return;
                            }
                        }
                    }
                    activity.mainHandler.post(new SimpleReplyRunnable(result, 0));
                } catch (Exception e) {
                    // Exceptions from the argument casts or the Python calls are posted as a reply
                    // instead of leaving run().
                    activity.mainHandler.post(new ErrorReplyRunnable(result, e, 0));
                }
                return;
            }
            default: {
                try {
                    // An absent method falls back to homeContent.
                    String method = (String) call.argument("method");
                    if (method == null) {
                        method = "homeContent";
                    }
                    String apiUrl = (String) call.argument("apiUrl");
                    String code = (String) call.argument("code");
                    // A non-null args value that is not a Map fails this cast with
                    // ClassCastException, which the catch below turns into a reply.
                    Map<String, Object> allArgs = (Map<String, Object>) call.argument("args");
                    if (allArgs == null)
                        allArgs = new HashMap<String, Object>();

                    // 优先使用 code（PY 脚本），其次用 apiUrl
                    final boolean usePyScript = code != null && !code.isEmpty();
                    // For example, code "" with apiUrl "u" gives targetUrl "u" and usePyScript
                    // false, while a non-empty code wins over any apiUrl and sets usePyScript
                    // true.
                    final String targetUrl = usePyScript ? code : (apiUrl != null ? apiUrl : "");

                    // 没有可用的脚本或地址
                    if (targetUrl.isEmpty()) {
                        activity.mainHandler.post(new SimpleReplyRunnable(result, 1));
                        return;
                    }

                    Python py = Python.getInstance();
                    PyObject module = py.getModule("spider_test");

                    // 从 args 中提取 extend，以字符串形式传递给 Python
                    Object extendVal = allArgs.get("__initExtend");  // 优先使用 __initExtend
                    if (extendVal == null) {
                        extendVal = allArgs.get("extend");  // 兜底：直接使用 extend
                    }
                    // extendStr stays empty when neither key is present, and is passed to every
                    // method here except getName.
                    String extendStr = "";
                    if (extendVal != null) {
                        // Non-string values such as a Map are sent as JSON text.
                        extendStr = extendVal instanceof String ? (String) extendVal : new Gson().toJson(extendVal);
                    }
                    Log.d("MainActivity", "extend 参数: " + extendStr);
                    Log.d("MainActivity", "extend 长度: " + extendStr.length());

                    // Assigned in every case; the default case returns instead, which keeps it
                    // definitely assigned after the switch.
                    PyObject response;

                    // 根据 method 参数调用不同的测试函数
                    switch (method) {
                        case "getName":
                            response = module.callAttr("test_get_name", targetUrl, usePyScript);
                            break;

                        case "homeContent":
                            response = module.callAttr("test_home_content", targetUrl, usePyScript, extendStr);
                            break;

                        case "categoryContent":
                            // Absent keys fall back to "" for tid and "1" for pg; other values go
                            // through toString(), so an Integer 2 becomes "2".
                            String tid = allArgs != null ? allArgs.get("tid") != null ? allArgs.get("tid").toString() : "" : "";
                            String pg = allArgs != null ? allArgs.get("pg") != null ? allArgs.get("pg").toString() : "1" : "1";
                            // Only a real Boolean is used; a string "true" or a missing key both
                            // give false.
                            boolean filter = allArgs != null ? (allArgs.get("filter") instanceof Boolean ? (Boolean) allArgs.get("filter") : false) : false;
                            // extend 需要转换为 JSON 字符串
                            Object extendObj = allArgs != null ? allArgs.get("extend") : null;
                            // This extend is separate from extendStr: it reads only the extend
                            // key, not __initExtend, and stays "{}" when the value is missing or
                            // is neither a Map nor a String.
                            String extend = "{}";
                            if (extendObj != null) {
                                if (extendObj instanceof Map) {
                                    // 如果是 Map，转换为 JSON 字符串
                                    extend = new Gson().toJson(extendObj);
                                } else if (extendObj instanceof String) {
                                    extend = (String) extendObj;
                                }
                            }
                            response = module.callAttr("test_category_content", targetUrl, tid, pg, filter, extend, usePyScript, extendStr);
                            break;

                        case "detailContent":
                            // ids is sent as text; a List value arrives in toString() form such as
                            // [a, b].
                            String ids = allArgs != null ? allArgs.get("ids") != null ? allArgs.get("ids").toString() : "" : "";
                            response = module.callAttr("test_detail_content", targetUrl, ids, usePyScript, extendStr);
                            break;

                        case "playerContent":
                            String flag = allArgs != null ? allArgs.get("flag") != null ? allArgs.get("flag").toString() : "" : "";
                            String videoId = allArgs != null ? allArgs.get("videoId") != null ? allArgs.get("videoId").toString() : "" : "";
                            // vipFlags defaults to "[]" and, like flag and videoId, is passed as
                            // toString() text.
                            String vipFlags = allArgs != null ? allArgs.get("vipFlags") != null ? allArgs.get("vipFlags").toString() : "[]" : "[]";
                            response = module.callAttr("test_player_content", targetUrl, flag, videoId, vipFlags, usePyScript, extendStr);
                            break;

                        case "searchContent":
                            String key = allArgs != null ? allArgs.get("key") != null ? allArgs.get("key").toString() : "" : "";
                            String searchPg = allArgs != null ? allArgs.get("pg") != null ? allArgs.get("pg").toString() : "1" : "1";
                            response = module.callAttr("test_search_content", targetUrl, key, searchPg, usePyScript, extendStr);
                            break;

                        case "homeVideoContent":
                            response = module.callAttr("test_home_video_content", targetUrl, usePyScript, extendStr);
                            break;

                        case "action":
                            String action = allArgs != null ? allArgs.get("action") != null ? allArgs.get("action").toString() : "" : "";
                            String value = allArgs != null ? allArgs.get("value") != null ? allArgs.get("value").toString() : "" : "";
                            response = module.callAttr("test_action", targetUrl, action, value, usePyScript, extendStr);
                            break;

                        // Any other name, such as "foo", is posted back in a reply carrying that
                        // name, and no Python function is called.
                        default:
                            // 不支持的方法
                            activity.mainHandler.post(new ResultReplyRunnable(result, method, 1));
                            return;
                    }

                    // 响应元组为 [data, error]
                    Map<String, Object> resultMap = new LinkedHashMap<>();
                    List<PyObject> responseList = response.asList();
                    // A reply with fewer than two items is treated as success, with the whole
                    // response's text as data.
                    if (responseList.size() >= 2) {
                        String data = responseList.get(0) != null ? responseList.get(0).toString() : null;
                        String error = responseList.get(1) != null ? responseList.get(1).toString() : null;

                        // A non-empty error other than the literal "null" wins and drops data. For
                        // example, ["x", "timeout"] gives success false, error "timeout" and data
                        // null, while ["x", ""] gives success true with data "x".
                        if (error != null && !error.equals("null") && error.length() > 0) {
                            // 有错误
                            resultMap.put("success", false);
                            resultMap.put("error", error);
                            resultMap.put("data", null);
                        } else {
                            // 成功
                            resultMap.put("success", true);
                            resultMap.put("error", null);
                            resultMap.put("data", data);
                        }
                    } else {
                        // 单个返回值
                        resultMap.put("success", true);
                        resultMap.put("error", null);
                        resultMap.put("data", response.toString());
                    }

                    // LinkedHashMap keeps the keys in success, error, data order for the receiver.
                    activity.mainHandler.post(new SuccessTask(result, resultMap, 0));

                } catch (Exception e) {
                    // With no message, toString() is used, so a bare NullPointerException becomes
                    // "java.lang.NullPointerException".
                    String message = e.getMessage();
                    String errorMessage = message == null ? e.toString() : message;
                    activity.mainHandler.post(new ResultReplyRunnable(result, errorMessage, 2));
                }
                return;
            }
        }
    }

    public PythonTask(MethodCall call, MainActivity activity, Result result, int kind) {
        this.kind = kind;
        this.call = call;
        this.activity = activity;
        this.result = result;
    }

}
