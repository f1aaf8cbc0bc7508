package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A file attached to a post.
 */
public class Attachment {
    /**
     * Filled by Gson from the "url" key; it stays null when the key is absent.
     */
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
