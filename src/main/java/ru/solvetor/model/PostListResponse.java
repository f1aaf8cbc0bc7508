/*
 * Gson model of a post list reply: status, count, count_total and pages as parsed, plus the Post
 * list. The class checks none of these against each other, and posts is null if its key is absent.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostListResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("count")
    private long count;
    @SerializedName("count_total")
    private long countTotal;
    @SerializedName("pages")
    private long pages;
    @SerializedName("posts")
    private List<Post> posts;

    public List<Post> getPosts() {
        return posts;
    }

    public String getStatus() {
        return status;
    }

    public long getPages() {
        return pages;
    }

    public long getCount() {
        return count;
    }

    public long getCountTotal() {
        return countTotal;
    }
}
