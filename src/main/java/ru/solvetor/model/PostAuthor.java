package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

/**
 * The author of a post.
 */
public class PostAuthor {
    /**
     * Filled by Gson from the "name" key; it stays null when the key is absent.
     */
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
