/*
 * Serves a JAX-RS API over an in-memory store of items: adding one from a form field, listing all
 * of them, fetching one by id, and reporting the signed-in user. The store is a static map shared
 * by every resource instance and locked on itself for each access. A single item goes through the
 * inherited restoreToJSON, which calls restore below, and getItem unbinds the per-thread JSON
 * cache when it is done.
 */
package com.torrotix.commons.webext.example;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.exception.WebExtException;
import com.torrotix.commons.webext.filters.AuthenticatedSessionFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONCache;
import com.torrotix.commons.webext.util.URIUtil;
import com.torrotix.commons.webext.util.WebextTableFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * Items kept in memory while the application runs, and the request's user.
 */
@Path("/")
public class ItemResource extends AbstractResource<Item> {
    /**
     * Insertion order is kept, so the list endpoint returns items in the order they were added.
     */
    private static final Map<UUID, Item> items = new LinkedHashMap<UUID, Item>();

    @Context
    private UriInfo uriInfo;

    @Context
    private HttpServletRequest request;

    /**
     * Package-visible so ItemParam can check that an id exists while it parses.
     */
    static Item find(UUID id) {
        synchronized (items) {
            return items.get(id);
        }
    }

    @GET
    @Path("whoami")
    @Produces(MediaType.TEXT_PLAIN)
    public String whoami() {
        // FiltersTest shows AuthenticatedSessionFilter putting the user under this attribute;
        // without it the method returns null.
        return (String)request.getAttribute(AuthenticatedSessionFilter.CURRENT_USERNAME);
    }

    @POST
    @Path("items")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addItem(@FormParam("name") String name) throws Exception {
        // Rejects both a missing field (null) and an empty string with status 400, while a name
        // made only of spaces passes.
        if (StringUtils.isEmpty(name)) {
            throw new WebExtException("An item needs a name", 400);
        }
        Item item = new Item(UUID.randomUUID(), name);
        synchronized (items) {
            items.put(item.getId(), item);
        }
        return toJSON(item);
    }

    @GET
    @Path("items")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getItems() throws Exception {
        WebextTableFilter<Item> filter = new WebextTableFilter<Item>(uriInfo, request, Item.class);
        List<Item> all;
        synchronized (items) {
            // Copies the values under the lock so the JSON is built without holding it.
            all = new ArrayList<Item>(items.values());
        }
        // The whole list is one page that starts at index 0 with its size as total, so three items
        // give a Content-Range of "items 0-2/3".
        return toResponse(new QueryResult<Item>(all, 0, all.size()), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("items/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getItem(@PathParam("id") ItemParam id) throws Exception {
        WebextTableFilter<Item> filter = new WebextTableFilter<Item>(uriInfo, request, Item.class);
        try {
            return restoreToJSON(id.getValue(), filter.getRequestedOutputTypes());
        }
        finally {
            // The cache is per thread, and the links depend on the request's base URI.
            JSONCache.unbind();
        }
    }

    @Override
    public Item restore(Object targetId) {
        return find((UUID)targetId);
    }

    @Override
    protected JSONObject getBasicJSON(Item item) throws Exception {
        return new JSONObject().put("id", item.getId().toString()).put("name", item.getName());
    }

    @Override
    protected JSONObject getLinkedJSON(Item item) throws Exception {
        String self = new URIUtil().joinAsDecodedUriString(uriInfo.getBaseUri().toString(), "items", item.getId().toString());
        return new JSONObject().put("self", self);
    }
}
