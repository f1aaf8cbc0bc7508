/*
 * Gson model of a single has_new_posts flag, false when the key is absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class HasNewPostsResponse {
    @SerializedName("has_new_posts")
    private boolean hasNewPosts;

    public boolean isHasNewPosts() {
        return hasNewPosts;
    }
}
