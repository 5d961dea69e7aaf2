/*
 * Base for REST resources that render entities of type T as Jettison JSON assembled from
 * selectable sections. A subclass must supply the basic section and may override the linked,
 * security, extended and export ones, which default to empty objects. toJSON expands the requested
 * JSONOutputType values into a set, builds each section and merges them; the collection, array and
 * QueryResult forms apply it to each element. restoreToJSON adds a per-thread JSONCache keyed by
 * resource class, id and type, and needs restore overridden whenever a requested section is not
 * cached.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.query.QueryResult;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractResource<T> extends JSONUtilities {
    
    /**
     * Each element becomes one array entry in iteration order; for a null element the
     * single-target form returns null.
     */
    public JSONArray toJSON(Collection<T> targets, JSONOutputType...types) throws Exception {
        JSONArray result = new JSONArray();
        
        for (T target : targets) {
            result.put(this.toJSON(target, types));
        }
        
        return result;
    }
    
    public JSONArray toJSON(T[] targets, JSONOutputType...types) throws Exception {
        JSONArray result = new JSONArray();
        
        for (T target : targets) {
            result.put(this.toJSON(target, types));
        }
        
        return result;
    }

    /**
     * Returns null for a null target. Otherwise the sections are merged in enum declaration order,
     * so ALL yields BASIC with LINKED, SECURITY and EXTENDED merged onto it in turn.
     */
    public JSONObject toJSON(T target, JSONOutputType...types) throws Exception {
        JSONObject result = null;
        if (target != null) {
            result = new JSONObject();
            Set<JSONOutputType> typeSet = this.extractTypes(types);
            for (JSONOutputType type : typeSet) {
                switch (type) {
                    case BASIC:
                        JSONObject basicJson = this.getBasicJSON(target);
                        result = JSONUtilities.mergeJsonObjects(result, basicJson);
                        break;
                    case LINKED:
                        JSONObject linksJson = this.getLinkedJSON(target);
                        result = JSONUtilities.mergeJsonObjects(result, linksJson);
                        break;
                    case SECURITY:
                        JSONObject securityJson = this.getSecurityJSON(target);
                        result = JSONUtilities.mergeJsonObjects(result, securityJson);
                        break;
                    case EXTENDED:
                        JSONObject extendedJson = this.getExtendedJSON(target);
                        result = JSONUtilities.mergeJsonObjects(result, extendedJson);
                        break;
                    case EXPORT:
                    	// EXPORT replaces everything merged so far; the set keeps declaration order,
                    	// so it comes after every other section.
                    	result = this.getExportJSON(target);
                    	break;
                    default:
                }
            }
        }
        return result;
    }

    /**
     * The body is the JSON array of the query's results, and the Content-Range header comes from
     * the same result, so paging data and entities travel together in one 200 response.
     */
    public Response toResponse(QueryResult<T> result, JSONOutputType...types) throws Exception {
        return Response.status(Response.Status.OK)
        .entity(this.toJSON(result.getResults(), types))
        .header("Content-Range", result.getContentRangeString())
        .build();
    }

    protected abstract JSONObject getBasicJSON(T target) throws Exception;

    protected JSONObject getLinkedJSON(T target) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExtendedJSON(T target) throws Exception {
        return new JSONObject();
    }
	
    protected JSONObject getSecurityJSON(T target) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExportJSON(T target) throws Exception {
        return new JSONObject();
    }
    
    /**
     * The default throws, so restoreToJSON reaches this only on a cache miss and works only in
     * subclasses that override it.
     */
    public T restore(Object targetId) {
        throw new UnsupportedOperationException("Cannot restore from " + this.getClass().getName() + " by ID.");
    }

    public JSONObject restoreToJSON(Object targetId, JSONOutputType...types)
    throws Exception {
        Set<JSONOutputType> typeSet = this.extractTypes(types);
        Set<JSONOutputType> missingTypes = new HashSet<JSONOutputType>();
        JSONCache cache = JSONCache.getInstance();
        JSONObject result = null;
        
        if (targetId != null) {
            result = new JSONObject();
            
            for (JSONOutputType type : typeSet) {
                // The key holds the resource class and the id, so entities of different resources
                // do not share cache entries.
                String cacheId = this.getClass().getName() + "#" + targetId + "#" + type.toString();
                JSONObject cachedObject = cache.get(cacheId);
                
                if (cachedObject == null) {
                    missingTypes.add(type);
                }
                else {
                    result = JSONUtilities.mergeJsonObjects(result, cachedObject);
                }
            }
            // One miss is enough to restore the target once and rebuild every requested section,
            // including those already found in the cache; each is cached again and merged into
            // result once more.
            if(missingTypes.size() > 0) {
                T target = this.restore(targetId);
                
                for (JSONOutputType type : typeSet) {
                    String cacheId = this.getClass().getName() + "#" + targetId + "#" + type.toString();
    
                    JSONObject json = this.toJSON(target, type);
                    cache.cache(cacheId, json);
                    result = JSONUtilities.mergeJsonObjects(result, json);
                }
            }
        }
        return result;
    }

    /**
     * Empty varargs give BASIC alone. ALL expands to BASIC, LINKED, SECURITY and EXTENDED but not
     * EXPORT, and duplicates collapse. Example: (ALL, EXPORT) gives all five real sections, and
     * because EXPORT comes last, toJSON ends with the export object alone.
     */
    private Set<JSONOutputType> extractTypes(JSONOutputType...types) {
        // unwrap types
        Set<JSONOutputType> typeSet = EnumSet.noneOf(JSONOutputType.class);
        if (types.length == 0) {
            typeSet.add(JSONOutputType.BASIC);
        }
        else {
            for (JSONOutputType type : types) {
                if (JSONOutputType.ALL.equals(type)){
                    typeSet.add(JSONOutputType.BASIC);
                    typeSet.add(JSONOutputType.LINKED);
                    typeSet.add(JSONOutputType.SECURITY);
                    typeSet.add(JSONOutputType.EXTENDED);
                }
                else {
                    typeSet.add(type);
                }
            }
        }
        
        return typeSet;
    }
}
