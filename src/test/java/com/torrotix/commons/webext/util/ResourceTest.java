/*
 * Exercises the AbstractResource, AbstractParam, WebExtException, JSONCache and WebextTableFilter
 * helpers through small test subclasses. ItemResource builds its JSON from three sections and
 * counts restore calls, so the tests can tell when restoreToJSON is served from the per-thread
 * cache. IdParam counts parse calls to show when parsing happens.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.exception.WebExtException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * The JAX-RS helpers as a resource uses them.
 */
public class ResourceTest {

    /**
     * Each instance gets its own random id.
     */
    private static class Item {
        private final UUID id = UUID.randomUUID();
        private final String name;

        Item(String name) {
            this.name = name;
        }
    }

    private static class ItemResource extends AbstractResource<Item> {
        /**
         * Per instance, so two resources can hold different items under the same id.
         */
        private final Map<UUID, Item> items = new HashMap<UUID, Item>();
        private int restoreCalls;

        @Override
        protected JSONObject getBasicJSON(Item item) throws Exception {
            return new JSONObject().put("id", item.id.toString()).put("name", item.name);
        }

        @Override
        protected JSONObject getLinkedJSON(Item item) throws Exception {
            return new JSONObject().put("self", "/items/" + item.id);
        }

        @Override
        protected JSONObject getExportJSON(Item item) throws Exception {
            return new JSONObject().put("exported", item.name);
        }

        /**
         * Counts only real lookups; a cache hit does not reach this method.
         */
        @Override
        public Item restore(Object id) {
            restoreCalls++;
            return items.get(id);
        }
    }

    private static class IdParam extends AbstractParam<UUID> {
        private int parseCalls;

        IdParam(String param) {
            super(param);
        }

        @Override
        protected UUID parse(String param) throws Throwable {
            parseCalls++;
            // A SecurityException from parse is expected to become 403, while bad UUID text gives
            // 400.
            if ("secret".equals(param)) {
                throw new SecurityException("not yours");
            }
            return UUID.fromString(param);
        }
    }

    /**
     * JSONCache is bound per thread, so without this a later test on the same thread could get
     * entries from an earlier one.
     */
    @After
    public void unbindCache() {
        JSONCache.unbind();
    }

    @Test
    public void webExtExceptionCarriesStatusAndMessage() {
        Response response = new WebExtException("name is required", 400).getResponse();
        assertEquals(400, response.getStatus());
        assertEquals("name is required", response.getEntity());
    }

    @Test
    public void paramIsParsedOnceOnFirstUse() {
        UUID id = UUID.randomUUID();
        // Construction does not parse; the first getValue does, and toString gives the raw text
        // without parsing again.
        IdParam param = new IdParam(id.toString());
        assertEquals(0, param.parseCalls);
        assertEquals(id, param.getValue());
        assertEquals(id.toString(), param.toString());
        assertEquals(1, param.parseCalls);
    }

    @Test
    public void failingParseGivesBadRequestOrForbidden() {
        // Message format: "Invalid parameter: " plus the raw text, then the cause's message in
        // parentheses.
        assertParamError(new IdParam("abc"), 400, "Invalid parameter: abc (Invalid UUID string: abc)");
        assertParamError(new IdParam("secret"), 403, "Invalid parameter: secret (not yours)");
        try {
            // Can be called without parsing; the 404 carries its message as plain text.
            new IdParam("x").throwNotFoundException("no such item");
            fail();
        }
        catch (WebApplicationException e) {
            assertEquals(404, e.getResponse().getStatus());
            assertEquals("no such item", e.getResponse().getEntity());
            assertEquals(MediaType.TEXT_PLAIN_TYPE, e.getResponse().getMetadata().getFirst("Content-Type"));
        }
    }

    private void assertParamError(IdParam param, int status, String message) {
        try {
            param.getValue();
            fail();
        }
        catch (WebApplicationException e) {
            assertEquals(status, e.getResponse().getStatus());
            assertEquals(message, e.getResponse().getEntity());
        }
    }

    @Test
    public void toJSONBuildsTheRequestedSections() throws Exception {
        ItemResource resource = new ItemResource();
        Item item = new Item("first");

        // With no output type the object holds the two basic keys.
        JSONObject basic = resource.toJSON(item);
        assertEquals(2, basic.length());
        assertEquals("first", basic.getString("name"));

        // ALL joins the basic and linked keys, three here, but leaves out the export section.
        JSONObject all = resource.toJSON(item, JSONOutputType.ALL);
        assertEquals(3, all.length());
        assertEquals("/items/" + item.id, all.getString("self"));

        // EXPORT gives only the export section.
        JSONObject export = resource.toJSON(item, JSONOutputType.EXPORT);
        assertEquals(1, export.length());
        assertEquals("first", export.getString("exported"));

        Item[] items = {item, new Item("second")};
        // The array overload applies the types to each element, and LINKED alone has no "name".
        JSONArray array = resource.toJSON(items, JSONOutputType.LINKED);
        assertEquals(2, array.length());
        assertFalse(array.getJSONObject(1).has("name"));
        // The List overload without types uses the basic section.
        assertEquals("second", resource.toJSON(Arrays.asList(items)).getJSONObject(1).getString("name"));
    }

    @Test
    public void toResponseSendsThePageWithItsContentRange() throws Exception {
        QueryResult<Item> page = new QueryResult<Item>(Arrays.asList(new Item("a"), new Item("b")), 10, 25);
        // Content-Range runs from the first index to first index plus size minus one, over the
        // total: 10 + 2 - 1 = 11, giving "items 10-11/25".
        Response response = new ItemResource().toResponse(page);
        assertEquals(200, response.getStatus());
        assertEquals("items 10-11/25", response.getMetadata().getFirst("Content-Range"));
        assertEquals("b", ((JSONArray)response.getEntity()).getJSONObject(1).getString("name"));
    }

    @Test
    public void restoreToJSONIsServedFromTheThreadCacheOnASecondCall() throws Exception {
        ItemResource resource = new ItemResource();
        Item item = new Item("cached");
        resource.items.put(item.id, item);

        JSONObject first = resource.restoreToJSON(item.id, JSONOutputType.LINKED, JSONOutputType.BASIC);
        // Same item and the same set of types in another order: served from the cache, so restore
        // ran once and both results match.
        JSONObject second = resource.restoreToJSON(item.id, JSONOutputType.BASIC, JSONOutputType.LINKED);
        assertEquals(1, resource.restoreCalls);
        assertEquals(3, second.length());
        assertEquals(first.toString(), second.toString());

        // A different set of types misses the cache and restores again.
        resource.restoreToJSON(item.id, JSONOutputType.EXPORT);
        assertEquals(2, resource.restoreCalls);

        // An anonymous subclass is another class, and its lookup does not hit the entry that the
        // first resource cached.
        ItemResource other = new ItemResource() {};
        other.items.put(item.id, new Item("other"));
        assertEquals("other", other.restoreToJSON(item.id).getString("name"));
    }

    @Test
    public void tableFilterReadsRequestedOutputTypes() {
        // No query value gives BASIC alone.
        assertEquals(EnumSet.of(JSONOutputType.BASIC), outputTypes());
        // Values are read without regard to case, and duplicates collapse into one set.
        assertEquals(EnumSet.of(JSONOutputType.LINKED, JSONOutputType.ALL), outputTypes("linked", "ALL", "linked"));
        try {
            outputTypes("fancy");
            fail();
        }
        catch (IllegalArgumentException expected) {
            // The error names the upper-cased value.
            assertTrue(expected.getMessage().contains("FANCY"));
        }
    }

    private EnumSet<JSONOutputType> outputTypes(String... values) {
        final MultivaluedMapImpl query = new MultivaluedMapImpl();
        for (String value : values) {
            query.add(WebextTableFilter.REQUESTED_OUTPUT_TYPES_HEADER, value);
        }
        // Every UriInfo method returns the query map, so whichever accessor the filter calls sees
        // these values.
        UriInfo uriInfo = (UriInfo)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UriInfo.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return query;
                    }
                });
        // No servlet request is passed, so the output types come from the UriInfo alone.
        WebextTableFilter<Item> filter = new WebextTableFilter<Item>(uriInfo, null, Item.class);
        return EnumSet.copyOf(Arrays.asList(filter.getRequestedOutputTypes()));
    }
}
