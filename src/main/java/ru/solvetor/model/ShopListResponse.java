package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The shop list reply. The list is null when the key is absent.
 */
public class ShopListResponse {
    /**
     * Filled by Gson from the "shops" key; an empty JSON array gives an empty list.
     */
    @SerializedName("shops")
    private List<Shop> shops;

    public List<Shop> getShops() {
        return shops;
    }
}
