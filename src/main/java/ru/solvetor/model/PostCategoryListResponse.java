/*
 * Gson model wrapping a status string, a count and the list of PostCategory entries; categories is
 * null if its key is absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostCategoryListResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("count")
    private long count;
    @SerializedName("categories")
    private List<PostCategory> categories;

    public List<PostCategory> getCategories() {
        return categories;
    }

    public String getStatus() {
        return status;
    }

    public long getCount() {
        return count;
    }
}
