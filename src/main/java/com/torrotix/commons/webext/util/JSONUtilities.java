/*
 * Reads typed values out of Jettison JSON objects, turning a missing key, a JSON null or a
 * JSONException from the getter into a null result. Built on these getters are helpers that merge
 * objects, rewrite matching values in nested structures, grow a name/children tree, sort objects
 * by a string property and wrap arrays in a JAX-RS response. The tree builder and the comparator
 * both read through getStringFromJsonObject, so a missing or null "name" or property is treated as
 * absent rather than failing.
 */
package com.torrotix.commons.webext.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtilities {

    /**
     * Returns null when the key is absent, holds JSON null, or getString raises JSONException; the
     * caller cannot tell these cases apart.
     */
    public static String getStringFromJsonObject(JSONObject object, String name) {
        String result = null;

        if (object.has(name)
                && !object.isNull(name)) {
            try {
                result = object.getString(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * An empty string also gives null, but a non-empty string that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException, which is not caught here, unlike
     * attemptUUIDConversion.
     */
    public static UUID getUUIDFromJsonObject(JSONObject object, String name) {
        UUID result = null;

        if (object.has(name) && !object.isNull(name)) {
            try {
                String stringResult = object.getString(name);
                if (stringResult != null && !StringUtils.isEmpty(stringResult)) {
                    result = UUID.fromString(stringResult);
                }
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Same null-on-absence rule as getStringFromJsonObject; the getters that follow differ only in
     * which JSONObject getter they call.
     */
    public static Boolean getBooleanFromJsonObject(JSONObject object, String name) {
        Boolean result = null;

        if (object.has(name)
                && !object.isNull(name)) {
            try {
                result = object.getBoolean(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    public static Double getDoubleFromJsonObject(JSONObject object, String name) {
        Double result = null;

        if (object.has(name)
                && !object.isNull(name)) {
            try {
                result = object.getDouble(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    public static Integer getIntegerFromJsonObject(JSONObject object, String name) {
        Integer result = null;

        if (object.has(name)
            && !object.isNull(name)) {

            try {
                result = object.getInt(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    public static Long getLongFromJsonObject(JSONObject object, String name) {
        Long result = null;

        if (object.has(name)
            && !object.isNull(name)) {

            try {
                result = object.getLong(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    public static JSONObject getJsonObjectFromJsonObject(JSONObject object, String name) {
        JSONObject result = null;

        if (object.has(name)
            && !object.isNull(name)) {

            try {
                result = object.getJSONObject(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    public static JSONArray getJsonArrayFromJsonObject(JSONObject object, String name) {
        JSONArray result = null;

        if (object.has(name)
            && !object.isNull(name)) {

            try {
                result = object.getJSONArray(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Returns the stored value without type conversion; a JSON null still comes back as Java null.
     */
    public static Object getObjectFromJsonObject(JSONObject object, String name) {
        Object result = null;

        if (object.has(name)
            && !object.isNull(name)) {

            try {
                result = object.get(name);
            }
            catch (JSONException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Merge two JSONObjects, only if there are no conflicting values.
     *
     * @throws IllegalArgumentException if there is a conflict between the two objects.
     */
    public static JSONObject mergeJsonObjects(JSONObject object1, JSONObject object2)
            throws JSONException {
        // A fresh object is filled, so neither input is written to; every key of object1 is copied
        // first, then each key of object2 is added or checked against it.
        JSONObject result = new JSONObject();

        Iterator<?> keys1 = object1.keys();
        while (keys1.hasNext()) {
            String key = (String)keys1.next();
            result.put(key, object1.get(key));
        }

        Iterator<?> keys2 = object2.keys();
        while (keys2.hasNext()) {
            String key = (String)keys2.next();
            Object value = object2.get(key);

            if (result.has(key)) {
                // There are potential conflicts

                Object existingValue = result.get(key);

                // Conflicts are judged by toString, so the number 1 and the string "1" count as
                // equal; on a match the value from object1 is kept.
                if (!existingValue.toString().equals(value.toString())) {
                    // There is a conflict
                    throw new IllegalArgumentException("Cannot merge two JSONObjects with different values for the same key: "
                            + key + " = " + value + " / " + existingValue);
                }
            }
            else {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Splits on "/", so "a/b" walks or creates node a, then its child b, and returns b's children
     * array.
     */
    public static JSONArray getOrCreateChildrenArrayByPath(JSONArray array, String path) throws Exception {
        String[] pathParts = path.split("/");
        JSONArray result = getOrCreateChildrenArray(array, pathParts);
        return result;
    }

    /**
     * Walks every nested object and array and replaces the value of each key named attName whose
     * non-container value equals attValue by Object.equals, so an Integer 5 does not match a Long
     * 5.
     */
    public static void changeValue(String attName,Object attValue,Object newValue, JSONObject json) throws JSONException{
        Iterator<String> i = json.keys();
        while(i.hasNext()){
            String keyName= i.next();
            Object value=json.get(keyName);
            if(value instanceof JSONObject){
                changeValue(attName, attValue, newValue, (JSONObject)value);
            } else if (value instanceof JSONArray) {
                changeValue(attName, attValue, newValue, (JSONArray)value);
            }
            else {
                if (attName.equals(keyName) && value.equals(attValue)){
                    json.put(keyName, newValue);
                }
            }
        }
    }

    /**
     * Only recurses into nested objects and arrays; plain values sitting directly in an array are
     * never replaced, since they have no key to match attName.
     */
    public static void changeValue(String attName,Object attValue,Object newValue, JSONArray json) throws JSONException{
        for (int i = 0; i < json.length(); i++) {
            Object value=json.get(i);
            if(value instanceof JSONObject){
                changeValue(attName, attValue, newValue, (JSONObject)value);
            } else if (value instanceof JSONArray) {
                changeValue(attName, attValue, newValue, (JSONArray)value);
            }
        }
    }

    /**
     * Each level is an array of nodes with "id", "name" and "children"; the first node whose name
     * equals the path part is followed, otherwise a new node is appended. With an empty array and
     * parts "a","b" it appends node a, gives it child node b, and returns b's new empty children
     * array.
     */
    public static JSONArray getOrCreateChildrenArray(JSONArray array, String... pathParts) throws JSONException {
        JSONArray result = array;
        String currentPath = "";

        for (String pathPart : pathParts) {
            if (currentPath.length() > 0) {
                currentPath += "/";
            }
            currentPath += pathPart;

            boolean foundChild = false;
            for (int i = 0; i < result.length(); i++) {
                // Every element must be a JSONObject, else getJSONObject throws JSONException out
                // of this method.
                JSONObject child = result.getJSONObject(i);
                String childName = getStringFromJsonObject(child, "name");
                if (!StringUtils.equals(pathPart, childName)) {
                    continue;
                }

                result = getJsonArrayFromJsonObject(child, "children");
                // A missing, null or non-array "children" value is replaced by a new empty array
                // so the walk can continue.
                if (result == null) {
                    result = new JSONArray();
                    child.put("children", result);
                }
                foundChild = true;
                break;
            }

            if (!foundChild) {
                JSONObject child = new JSONObject();
                // The id is the slash-joined path so far, e.g. "a/b" at the second level, while
                // name holds only the last part.
                child.put("id", currentPath);
                child.put("name", pathPart);
                result.put(child);

                // The new children array is attached before the next turn so nodes added below it
                // become part of the tree.
                result = new JSONArray();
                child.put("children", result);
            }
        }

        return result;
    }

    public static Response jsonArrayToResponse(JSONArray jsonArray) {
        // The Content-Range header describes the whole array as one page, e.g. three items give
        // "items 0-2/3".
        Response response = Response.ok(jsonArray)
                .header("Content-Range", "items 0-" + (jsonArray.length() - 1) + "/" + jsonArray.length())
                .header("Content-Type", "application/json")
                .build();
        return response;
    }

    /**
     * Orders JSONObjects by a string property ignoring case, e.g. "apple" before "Banana".
     */
    public static class JSONObjectStringComparator implements Comparator<JSONObject> {
        private String propertyName;

        public JSONObjectStringComparator(String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * A null property sorts first; two null properties compare as equal.
         */
        public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
            String name1 = getStringFromJsonObject(jsonObject1, propertyName);
            String name2 = getStringFromJsonObject(jsonObject2, propertyName);

            int result = 0;
            if (name1 == null) {
                result = (name2 == null) ? 0 : -1;
            }
            else if (name2 == null) {
                result = 1;
            }
            else {
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }
    }

    /**
     * Returns null for null or for any string UUID.fromString rejects, instead of throwing.
     */
    public static UUID attemptUUIDConversion(String string) {
        UUID result = null;
        if (string != null) {
            try {
                result = UUID.fromString(string);
            }
            catch (IllegalArgumentException e) {
                // do nothing
            }
        }

        return result;
    }

    /**
     * Throws JSONException as soon as an element is not a JSONObject.
     */
    public static List<JSONObject> convertJSONArrayToList(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }
}
