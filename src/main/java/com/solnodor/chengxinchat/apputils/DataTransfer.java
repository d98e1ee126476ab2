package com.solnodor.chengxinchat.apputils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Converts between server JSON, maps, beans and form fields. JSON values keep their JSON types
 * (String, Integer or Long for whole numbers, Double, Boolean); a nested object or array is kept
 * as its JSON text, so callers can parse it again; JSON null becomes null.
 */
public class DataTransfer {

    /**
     * Returns the members of a JSON object, or null for "" or text that is not a JSON object.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getMapForJson(String json) {
        try {
            return (Map<String, T>) toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns one map per object of a JSON array; empty for "" or text that is not such an array.
     */
    public static List<Map<String, Object>> getListMapForJson(String json) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(toMap(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    /**
     * Each entry of the Map entity becomes a form field; values are sent as String.valueOf.
     */
    public static <T> List<NameValuePair> getNameValuePairForEntity(T entity) {
        List<NameValuePair> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) entity).entrySet()) {
            list.add(new BasicNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
        }
        return list;
    }

    /**
     * Sets, for each key, the field of that name on entity, looked up from its own class up through
     * its superclasses, so a subclass field hides one of the same name above it. String fields get
     * String.valueOf, int fields the number (text is parsed); keys without a field, and values that
     * do not fit the field, are skipped.
     */
    public static void getEntityForMap(Object entity, Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Field field = findField(entity.getClass(), entry.getKey());
            if (field == null) continue;
            Object value = entry.getValue();
            Class<?> type = field.getType();
            try {
                field.setAccessible(true);
                if (value == null) {
                    if (!type.isPrimitive()) field.set(entity, null);
                } else if (type == String.class) {
                    field.set(entity, String.valueOf(value));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, value instanceof Number ? ((Number) value).intValue()
                            : Integer.parseInt(String.valueOf(value).trim()));
                } else if (type.isInstance(value)) {
                    field.set(entity, value);
                }
            } catch (NumberFormatException | IllegalAccessException e) {
                // the field keeps its value
            }
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == JSONObject.NULL) value = null;
            else if (value instanceof JSONObject || value instanceof JSONArray) value = value.toString();
            map.put(key, value);
        }
        return map;
    }
}
