/*
 * Pairs a top-level drawer item with its sub-items, keyed by string and kept in a LinkedHashMap so
 * they come back in the order they were put in.
 */
package com.lorsato.events.menu;

import java.util.LinkedHashMap;

/**
 * Grouping for the main menu and sub menus.
 *
 */
public class MenuGroup {
    private DrawerItem topItem;
    private LinkedHashMap<String, DrawerItem> subItems;

    public MenuGroup(DrawerItem topItem) {
        this(topItem, new LinkedHashMap<>());
    }

    public MenuGroup(DrawerItem topItem, LinkedHashMap<String, DrawerItem> subItems) {
        this.topItem = topItem;
        this.subItems = subItems;
    }

    public DrawerItem getTopItem() {
        return topItem;
    }

    public LinkedHashMap<String, DrawerItem> getSubItems() {
        return subItems;
    }

    public void setSubItems(LinkedHashMap<String, DrawerItem> subItems) {
        // A null argument is replaced by an empty map, so getSubItems returns a map rather than
        // null after this call.
        this.subItems = (subItems != null) ? subItems : new LinkedHashMap<String, DrawerItem>();
    }
}
