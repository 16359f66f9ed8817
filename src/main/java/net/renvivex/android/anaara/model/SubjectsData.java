/*
 * Inner object of the contact-subjects answer; its subjects key carries the Subject list, which is
 * null rather than empty when the key is missing.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;
import java.util.List;

public class SubjectsData implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Subject> subjects;

    public SubjectsData() {
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }

    @Override
    public String toString() {
        return "SubjectsData{" +
                "subjects=" + subjects +
                '}';
    }
}
