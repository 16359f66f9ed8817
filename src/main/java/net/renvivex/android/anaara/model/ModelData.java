/*
 * Holds the record a notification points at, as Gson reads it from the model_data object. Which of
 * its fields are set depends on the notification's action.
 */
package net.renvivex.android.anaara.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The record a notification is about: for an assignment its id and title, for a post action the
 * post id in modelId.
 */
public class ModelData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Mapped from model_id; it and id are filled independently, so either can be null.
     */
    @SerializedName("model_id")
    private String modelId;

    private String title;

    public ModelData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "ModelData{" +
                "id='" + id + '\'' +
                ", modelId='" + modelId + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
