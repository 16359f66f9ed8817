/*
 * Serializable paging state that Gson fills from a JSON response: the current page number and the
 * integer under "more".
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Results implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Read from the snake_case key "current_page"; this and more stay 0 when their keys are
     * absent.
     */
    @SerializedName("current_page")
    private int currentPage;

    private int more;

    public Results() {
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getMore() {
        return more;
    }

    public void setMore(int more) {
        this.more = more;
    }

    @Override
    public String toString() {
        return "Results{" +
                "currentPage=" + currentPage +
                ", more=" + more +
                '}';
    }
}
