/*
 * Holds one grid cell's display name, drawable resource id and type number. The name and drawable
 * are read back through getters; the type is only set.
 */
package com.privelix.davell.config;

/**
 * One device model of the choose-type grid.
 */
public class TypeBean {

    private String name;
    private int drawable;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public void setType(int type) {
        this.type = type;
    }
}
