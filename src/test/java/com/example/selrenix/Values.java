/*
 * Converts JSON text to Java values and Java values back to JSON-style text for a test console.
 * parse reads one value with JSONTokener, and fromJson then walks it recursively: objects become
 * insertion-ordered LinkedHashMaps, arrays become ArrayLists, JSON null becomes Java null, and
 * strings prefixed "b64:" become decoded byte arrays. show goes the other way and prints byte
 * arrays as quoted "b64:" strings, so bytes shown by show come back as bytes from parse.
 */
package com.example.selrenix;

import android.util.Base64;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Channel values to and from the console's JSON: a string "b64:..." is a byte array. */
public final class Values {
    private Values() {
    }

    public static Object parse(String json) throws Exception {
        // Null text and whitespace-only text give null, the same result as a literal JSON null, so
        // the caller can't tell these apart.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // nextValue reads only the first value, and any text after it is not examined.
        return fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                // The recursion converts nested objects and arrays too, at any depth.
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return list;
        } else if (v == JSONObject.NULL) {
            return null;
        } else if (v instanceof String && ((String) v).startsWith("b64:")) {
            return Base64.decode(((String) v).substring(4), Base64.NO_WRAP);
        }
        // Numbers, booleans and unprefixed strings are returned as the tokener produced them.
        return v;
    }

    public static String show(Object v) {
        if (v instanceof byte[]) {
            return JSONObject.quote("b64:" + Base64.encodeToString((byte[]) v, Base64.NO_WRAP));
        } else if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // The "{" already makes the length 1, so the ", " separator is added only from the
                // second entry on. A null key prints as "null".
                sb.append(sb.length() > 1 ? ", " : "").append(JSONObject.quote(String.valueOf(e.getKey())))
                        .append(": ").append(show(e.getValue()));
            }
            return sb.append("}").toString();
        } else if (v instanceof List || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v)) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append("]").toString();
        } else if (v instanceof String) {
            return JSONObject.quote((String) v);
        }
        // Everything else, including null (printed as "null"), numbers and booleans, goes through
        // String.valueOf.
        return String.valueOf(v);
    }
}
