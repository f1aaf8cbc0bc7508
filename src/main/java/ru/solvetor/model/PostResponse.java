/*
 * Gson model pairing a status string with a single Post, which is null when the post key is
 * missing.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class PostResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("post")
    private Post post;

    public String getStatus() {
        return status;
    }

    public Post getPost() {
        return post;
    }
}
