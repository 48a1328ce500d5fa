/*
 * Mutable holder for a product's level and its collect and link flags, which default to 0 and
 * false.
 */
package com.quarivik.collection.data;

public class ProductState {
    private int level;

    private boolean collect;

    private boolean link;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

}
