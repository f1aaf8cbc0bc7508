package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A shop that the user may exclude from results.
 */
public class Shop {
    /**
     * Gson leaves id at 0 and domain at null when their keys are absent.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("domain")
    private String domain;

    public int getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }
}
