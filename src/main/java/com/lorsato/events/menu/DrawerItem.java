/*
 * Holds the data for one row of a navigation drawer menu: its Type, display text, whether it can
 * be highlighted, whether it is a login entry, the click listener to run, and an optional linked
 * title. Rows are built through one of three constructors and read back through getters. Only text
 * and linkedTitle can be changed afterwards.
 */
package com.lorsato.events.menu;

import android.view.View;

public class DrawerItem {
    public enum Type { HEADER_ITEM, LIST_GROUP, LIST_ITEM, SUB_LIST_ITEM }
    private Type type;
    private String text;
    /**
     * These defaults are always overwritten, because every constructor ends up in the
     * five-argument constructor, which assigns both flags.
     */
    private boolean isHighlightable = true;
    private boolean isLoginItem = false;
    private View.OnClickListener clickListener;
    private String linkedTitle;

    public DrawerItem(Type type, String text, boolean isHighlightable, boolean isLoginItem,
                      View.OnClickListener clickListener) {
        this.type = type;
        this.text = text;
        this.isHighlightable = isHighlightable;
        this.isLoginItem = isLoginItem;
        this.clickListener = clickListener;
    }

    public DrawerItem(Type type, String text, boolean isHighlightable, View.OnClickListener clickListener) {
        this(type, text, isHighlightable, false, clickListener);
    }

    /**
     * Builds a non-login item and then records linkedTitle; the other two constructors leave
     * linkedTitle null.
     */
    public DrawerItem(Type type, String text, boolean isHighlightable, String linkedTitle,
                      View.OnClickListener clickListener) {
        this (type, text, isHighlightable, false, clickListener);
        this.linkedTitle = linkedTitle;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isHighlightable() {
        return isHighlightable;
    }

    public boolean isLoginItem() {
        return isLoginItem;
    }

    public View.OnClickListener getClickListener() { return clickListener; }

    public String getLinkedTitle() {
        return linkedTitle;
    }

    public void setLinkedTitle(String linkedTitle) {
        this.linkedTitle = linkedTitle;
    }
}
