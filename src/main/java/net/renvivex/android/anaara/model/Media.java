/*
 * Holds one media item of a post: path points to the full file and thumb to its preview image,
 * both filled by Gson from keys of the same names.
 */
package net.renvivex.android.anaara.model;

import java.io.Serializable;

public class Media implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;

    /**
     * This is null when the JSON has no thumb key; nothing here falls back to path.
     */
    private String thumb;

    public Media() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "Media{" +
                "path='" + path + '\'' +
                ", thumb='" + thumb + '\'' +
                '}';
    }
}
