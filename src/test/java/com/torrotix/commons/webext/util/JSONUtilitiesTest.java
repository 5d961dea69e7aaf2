/*
 * Pins the behaviour of JSONUtilities and URIUtil: typed getters that give null instead of
 * throwing, merging of objects, a tree of "children" arrays built from slash paths, deep value
 * replacement, a Content-Range response for an array, sorting by a string property, and URI
 * joining.
 */
package com.torrotix.commons.webext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class JSONUtilitiesTest {

    @Test
    public void gettersReturnNullForMissingNullOrMistypedValues() throws Exception {
        UUID id = UUID.randomUUID();
        // One key per case: a string, a JSON null, numbers, a boolean, an object, an array, a UUID
        // string and an empty string.
        JSONObject json = new JSONObject("{\"s\":\"text\",\"n\":null,\"i\":7,\"b\":true,\"d\":1.5,"
                + "\"o\":{\"k\":1},\"a\":[1],\"u\":\"" + id + "\",\"e\":\"\"}");
        assertEquals("text", JSONUtilities.getStringFromJsonObject(json, "s"));
        // A JSON null and a missing key both give null.
        assertNull(JSONUtilities.getStringFromJsonObject(json, "n"));
        assertNull(JSONUtilities.getStringFromJsonObject(json, "missing"));
        assertEquals(id, JSONUtilities.getUUIDFromJsonObject(json, "u"));
        // An empty string gives null, not an exception.
        assertNull(JSONUtilities.getUUIDFromJsonObject(json, "e"));
        assertEquals(Boolean.TRUE, JSONUtilities.getBooleanFromJsonObject(json, "b"));
        // Mistyped values give null: a string is neither a boolean nor an integer, and an array is
        // no object.
        assertNull(JSONUtilities.getBooleanFromJsonObject(json, "s"));
        assertEquals(Double.valueOf(1.5), JSONUtilities.getDoubleFromJsonObject(json, "d"));
        assertEquals(Integer.valueOf(7), JSONUtilities.getIntegerFromJsonObject(json, "i"));
        assertNull(JSONUtilities.getIntegerFromJsonObject(json, "s"));
        // An integer value is widened to Long.
        assertEquals(Long.valueOf(7), JSONUtilities.getLongFromJsonObject(json, "i"));
        assertEquals(1, JSONUtilities.getJsonObjectFromJsonObject(json, "o").getInt("k"));
        assertNull(JSONUtilities.getJsonObjectFromJsonObject(json, "a"));
        assertEquals(1, JSONUtilities.getJsonArrayFromJsonObject(json, "a").length());
        assertNull(JSONUtilities.getJsonArrayFromJsonObject(json, "o"));
        assertEquals(Integer.valueOf(7), JSONUtilities.getObjectFromJsonObject(json, "i"));
        assertNull(JSONUtilities.getObjectFromJsonObject(json, "n"));
    }

    @Test
    public void mergeKeepsBothSidesAndRefusesConflicts() throws Exception {
        // "b" holds 2 on both sides, so it is no conflict and the result has the three keys a, b
        // and c.
        JSONObject merged = JSONUtilities.mergeJsonObjects(new JSONObject("{\"a\":1,\"b\":2}"),
                new JSONObject("{\"b\":2,\"c\":3}"));
        assertEquals(3, merged.length());
        assertEquals(3, merged.getInt("c"));
        try {
            // The same key with a different value makes the merge throw.
            JSONUtilities.mergeJsonObjects(merged, new JSONObject("{\"a\":9}"));
            fail();
        }
        catch (IllegalArgumentException expected) {
            // conflicting values for "a"
        }
    }

    @Test
    public void childrenArraysAreFoundOrCreatedByPath() throws Exception {
        JSONArray tree = new JSONArray();
        // Each segment becomes a node inside the children array of its parent; the node for "b"
        // carries the full path as id and the segment as name.
        JSONArray children = JSONUtilities.getOrCreateChildrenArrayByPath(tree, "a/b");
        assertEquals(1, tree.length());
        JSONObject b = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("a/b", b.getString("id"));
        assertEquals("b", b.getString("name"));
        // A second call with the same path creates nothing and returns the same array instance.
        assertSame(children, JSONUtilities.getOrCreateChildrenArrayByPath(tree, "a/b"));
        // "a" is reused, so the tree keeps one root with two children.
        JSONUtilities.getOrCreateChildrenArrayByPath(tree, "a/c");
        assertEquals(1, tree.length());
        assertEquals(2, tree.getJSONObject(0).getJSONArray("children").length());
    }

    @Test
    public void changeValueReplacesMatchingValuesAtAnyDepth() throws Exception {
        JSONObject json = new JSONObject("{\"state\":\"old\",\"child\":{\"state\":\"old\",\"other\":\"old\"},"
                + "\"list\":[{\"state\":\"old\"},{\"state\":\"kept\"}]}");
        // Replaces only where both key and value match, in nested objects and in objects inside
        // arrays; "other" and "kept" stay.
        JSONUtilities.changeValue("state", "old", "new", json);
        assertEquals("{\"state\":\"new\",\"child\":{\"state\":\"new\",\"other\":\"old\"},"
                + "\"list\":[{\"state\":\"new\"},{\"state\":\"kept\"}]}", json.toString());
    }

    @Test
    public void jsonArrayResponseCarriesTheWholeRange() throws Exception {
        Response response = JSONUtilities.jsonArrayToResponse(new JSONArray("[1,2,3]"));
        assertEquals(200, response.getStatus());
        // Three elements give first index 0, last index 2 and total 3.
        assertEquals("items 0-2/3", response.getMetadata().getFirst("Content-Range"));
    }

    @Test
    public void comparatorSortsByPropertyIgnoringCaseWithNullFirst() throws Exception {
        // The object without "name" sorts first, and case is ignored, so "Alpha" comes before
        // "beta".
        List<JSONObject> list = JSONUtilities.convertJSONArrayToList(
                new JSONArray("[{\"name\":\"beta\"},{\"name\":\"Alpha\"},{}]"));
        Collections.sort(list, new JSONUtilities.JSONObjectStringComparator("name"));
        List<String> names = new ArrayList<String>();
        for (JSONObject json : list) {
            names.add(JSONUtilities.getStringFromJsonObject(json, "name"));
        }
        assertEquals("[null, Alpha, beta]", names.toString());
        // Two objects that both lack the property compare equal.
        assertEquals(0, new JSONUtilities.JSONObjectStringComparator("name").compare(list.get(0), new JSONObject()));
    }

    @Test
    public void uuidConversionGivesNullForBadInput() {
        UUID id = UUID.randomUUID();
        assertEquals(id, JSONUtilities.attemptUUIDConversion(id.toString()));
        assertNull(JSONUtilities.attemptUUIDConversion("not-a-uuid"));
        assertNull(JSONUtilities.attemptUUIDConversion(null));
    }

    @Test
    public void joinedUriIsNormalizedAndDecoded() {
        // "../items" cancels "other", and the space is left decoded rather than as %20.
        assertEquals("http://localhost:8080/app/rest/items/a b",
                new URIUtil().joinAsDecodedUriString("http://localhost:8080/app/rest/", "other", "../items", "a b"));
    }
}
