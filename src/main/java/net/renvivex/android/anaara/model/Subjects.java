/*
 * Unwraps the contact-subjects answer by one level: data holds a SubjectsData, which in turn holds
 * the list, so the names sit at data.subjects in the JSON.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

/**
 * Answer of the contact-subjects endpoint.
 */
public class Subjects implements Serializable {
    private static final long serialVersionUID = 1L;

    private SubjectsData data;

    public Subjects() {
    }

    public SubjectsData getData() {
        return data;
    }

    public void setData(SubjectsData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Subjects{" +
                "data=" + data +
                '}';
    }
}
