/*
 * Gson model of one post, with its nested author, comments, categories and attachments parsed from
 * the JSON keys in the annotations. Gson builds the two Date fields, so which date text is
 * accepted depends on how the parsing Gson instance is configured. getImage is the only derived
 * value: it exposes just the first attachment's url, and the attachments list itself has no
 * getter.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Post {
    @SerializedName("id")
    private int id;
    @SerializedName("type")
    private String type;
    @SerializedName("slug")
    private String slug;
    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    @SerializedName("title_plain")
    private String titlePlain;
    @SerializedName("content")
    private String content;
    @SerializedName("excerpt")
    private String excerpt;
    @SerializedName("date")
    private Date date;
    @SerializedName("modified")
    private Date modified;
    @SerializedName("author")
    private PostAuthor author;
    @SerializedName("comments")
    private List<PostComment> comments;
    @SerializedName("categories")
    private List<PostCategory> categories;
    @SerializedName("attachments")
    private List<Attachment> attachments;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSlug() {
        return slug;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getTitlePlain() {
        return titlePlain;
    }

    public String getContent() {
        return content;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public Date getDate() {
        return date;
    }

    public Date getModified() {
        return modified;
    }

    public PostAuthor getAuthor() {
        return author;
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public List<PostCategory> getCategories() {
        return categories;
    }

    /**
     * Returns null when attachments is missing or empty, otherwise the url of element 0; for
     * example, two attachments give the first one's url.
     */
    public String getImage() {
        return attachments != null && attachments.size() > 0 ? attachments.get(0).getUrl() : null;
    }
}
