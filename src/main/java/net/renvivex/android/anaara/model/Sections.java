/*
 * Holds the lists that the sections and assignments answers send under data and assignments, both
 * made of Section entries. A key the JSON lacks leaves its list null rather than empty.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the sections and assignments endpoints. The screens read data when it is present
 * and assignments otherwise.
 */
public class Sections implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Section> data;

    /**
     * Same element type as data, so an assignment carries the same fields as a section.
     */
    private List<Section> assignments;

    public Sections() {
    }

    public List<Section> getData() {
        return data;
    }

    public void setData(List<Section> data) {
        this.data = data;
    }

    public List<Section> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<Section> assignments) {
        this.assignments = assignments;
    }

    @Override
    public String toString() {
        return "Sections{" +
                "data=" + data +
                ", assignments=" + assignments +
                '}';
    }
}
