/*
 * Gson model of one deal item, each field filled from the JSON key named in its @SerializedName
 * annotation. A key missing from the JSON leaves its field at the Java default of 0, 0.0 or null.
 * Only getters are exposed, so instances are not changed after parsing.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

public class Deal {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("price")
    private float price;
    /**
     * Parsed on its own, separately from price; this class computes neither value from the other
     * or from discount.
     */
    @SerializedName("real_price")
    private float realPrice;
    @SerializedName("discount")
    private float discount;
    @SerializedName("short_url")
    private String shortUrl;
    @SerializedName("logo_url")
    private String logoUrl;
    @SerializedName("type")
    private String type;
    @SerializedName("time_left")
    private int timeLeft;
    @SerializedName("bought")
    private int bought;
    @SerializedName("shop")
    private String shop;
    @SerializedName("currency")
    private String currency;

    public int getId() {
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

    public String getType() {
        return type;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public float getRealPrice() {
        return realPrice;
    }

    public float getDiscount() {
        return discount;
    }

    public int getBought() {
        return bought;
    }

    public String getShop() {
        return shop;
    }

    public String getCurrency() {
        return currency;
    }
}
