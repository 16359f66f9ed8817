/*
 * Holds one section or assignment as Gson reads it: id, name and name_ar, description, icon, color
 * and creation time. Sections holds lists of these for both the sections answer and the
 * assignments answer.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Section implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * Mapped from name_ar. It has no setter, so only Gson fills it, and Gson does so through
     * reflection.
     */
    @SerializedName("name_ar")
    private String nameAr;

    private String description;

    /**
     * icon, like description, has a getter only and is set by Gson.
     */
    private String icon;

    /**
     * The color string is kept exactly as the JSON gives it; nothing here checks or parses its
     * format.
     */
    private String color;

    @SerializedName("created_at")
    private String createdAt;

    public Section() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameAr() {
        return nameAr;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "Section{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", nameAr='" + nameAr + '\'' +
                ", description='" + description + '\'' +
                ", icon='" + icon + '\'' +
                ", color='" + color + '\'' +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
