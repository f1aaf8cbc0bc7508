/*
 * Gson model of one category entry with id, parent, post count, slug, title and description,
 * exposed through getters only. The int fields read as 0 when their keys are missing from the
 * JSON.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class PostCategory {
    @SerializedName("id")
    private int id;
    @SerializedName("parent")
    private int parent;
    @SerializedName("post_count")
    private int postCount;
    @SerializedName("slug")
    private String slug;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;

    public int getId() {
        return id;
    }

    public int getParent() {
        return parent;
    }

    public int getPostCount() {
        return postCount;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
