/*
 * Turns a path segment into the UUID of an item stored by ItemResource, rejecting text that is no
 * UUID and ids with no stored item.
 */
package com.torrotix.commons.webext.example;

import com.torrotix.commons.webext.util.AbstractParam;

import java.util.UUID;

/**
 * The id of an existing item, from the request path.
 */
public class ItemParam extends AbstractParam<UUID> {

    public ItemParam(String param) {
        super(param);
    }

    @Override
    protected UUID parse(String param) throws Throwable {
        UUID id = attemptUUIDConversion(param);
        if (id == null) {
            throw new IllegalArgumentException("not an item id");
        }
        // Parsing waits for the first getValue call, so an unknown id raises the 404 inside
        // getItem, before any JSON is built.
        if (ItemResource.find(id) == null) {
            throwNotFoundException("No item " + id);
        }
        return id;
    }
}
