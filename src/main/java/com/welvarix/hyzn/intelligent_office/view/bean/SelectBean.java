/*
 * Holds its fields through plain getters and setters with no checks, so year keeps whatever string
 * a caller sets. The selection flag is a primitive, so it is false until setIsselect(true) is
 * called.
 */
package com.welvarix.hyzn.intelligent_office.view.bean;

/**
 * One selectable day in a list: its display name, its date (yyyy-MM-dd) and whether it is selected.
 */
public class SelectBean {
    private String year;
    private String name;
    private boolean isselect;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIsselect() {
        return isselect;
    }

    public void setIsselect(boolean isselect) {
        this.isselect = isselect;
    }
}
