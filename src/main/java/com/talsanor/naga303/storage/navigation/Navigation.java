/*
 * Plain holder for one navigation row: id, display name, URL and icon URL. MainActivity fills it
 * from the fetched page list before insert, and NavigationDataSource fills it when reading back;
 * the id is only set on read, since insertNavigation ignores it.
 */
package com.talsanor.naga303.storage.navigation;

public class Navigation {
    private int id;
    private String name;
    private String url;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
