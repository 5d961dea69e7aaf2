package com.torrotix.commons.webext.example;

import java.util.UUID;

/**
 * An item of the example, kept in memory.
 */
public class Item {
    private final UUID id;
    private final String name;

    /**
     * Neither value is checked here; ItemResource always passes a random id and a non-empty name.
     */
    public Item(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
