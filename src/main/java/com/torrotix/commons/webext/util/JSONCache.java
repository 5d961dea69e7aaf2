/*
 * Per-thread map from cache id to JSON object. getInstance creates one lazily for the calling
 * thread, and its entries live until unbind drops that thread's instance, after which the next
 * getInstance starts empty.
 */
package com.torrotix.commons.webext.util;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class JSONCache {
    
    private static final ThreadLocal<JSONCache> cacheThreadLocal = new ThreadLocal<JSONCache>();
    
    public static JSONCache getInstance() {
        JSONCache result = cacheThreadLocal.get();
        if (result == null) {
            result = new JSONCache();
            cacheThreadLocal.set(result);
        }
        
        return result;
    }
    
    public static void unbind() {
        cacheThreadLocal.remove();
    }
    
    private Map<String, JSONObject> cache = new HashMap<String, JSONObject>();

    public void cache(String id, JSONObject object) {
        // A later call with the same id replaces the earlier object.
        this.cache.put(id, object);
    }

    public JSONObject get(String id) {
        return this.cache.get(id);
    }
}
