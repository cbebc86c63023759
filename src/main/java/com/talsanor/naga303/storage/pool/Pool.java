/*
 * Plain data holder for one pool: a numeric id, a display name, a slug and an icon address, each
 * read and written through its own getter and setter with no checks on the values.
 */
package com.talsanor.naga303.storage.pool;

public class Pool {
    private int id;
    private String name;
    private String slug;
    private String iconUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
