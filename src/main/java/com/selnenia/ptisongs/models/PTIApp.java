package com.selnenia.ptisongs.models;

/**
 * One related app shown on the apps screen: its icon resource, name and store package name.
 */
public class PTIApp {
    private int icon;
    private String name;
    private String packageName;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
