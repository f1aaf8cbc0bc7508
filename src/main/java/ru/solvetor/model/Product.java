/*
 * Gson model of one product search result. Most fields come from the JSON keys in their
 * annotations and have only getters. bookmark, transName and isTrans also have setters, so other
 * code can change them after parsing.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Product {
    /**
     * Unlike Deal, the id here is a String.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("name_highlight")
    private String nameHighlight;
    @SerializedName("price")
    private float price;
    @SerializedName("short_url")
    private String shortUrl;
    @SerializedName("logo_url")
    private String logoUrl;
    @SerializedName("in_stock")
    private boolean inStock;
    @SerializedName("shipping")
    private String shipping;
    @SerializedName("shop")
    private String shop;
    @SerializedName("currency")
    private String currency;
    /**
     * Parsed from JSON but also writable through setBookmark, so its value can differ from what
     * the server sent.
     */
    @SerializedName("bookmark")
    private boolean bookmark;
    @SerializedName("parser")
    private String parser;

    /**
     * Neither this field nor isTrans below has an annotation tying it to a JSON key; this class
     * writes them only through setTransName and setTrans.
     */
    private String transName;

    private boolean isTrans;

    public boolean isTrans() {
        return isTrans;
    }

    public void setTrans(boolean trans) {
        isTrans = trans;
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isInStock() {
        return inStock;
    }

    public String getShipping() {
        return shipping;
    }

    public String getShop() {
        return shop;
    }

    public String getNameHighlight() {
        return nameHighlight;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public String getParser() {
        return parser;
    }
}
