/*
 * Gson model of one page of deals parsed from JSON: the products list, paging counts, an API-key
 * validity flag and an error message. deals is null when the products key is absent, so check it
 * before iterating. isValidApikey reads false when its key is missing.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DealResponse {
    @SerializedName("products")
    private List<Deal> deals;
    @SerializedName("current_page")
    private int currentPage;
    @SerializedName("total_pages")
    private long totalPages;
    @SerializedName("total_products")
    private long totalProducts;
    @SerializedName("is_valid_apikey")
    private boolean isValidApikey;
    @SerializedName("error_message")
    private String errorMessage;

    public List<Deal> getDeals() {
        return deals;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public long getTotalProducts() {
        return totalProducts;
    }

    public boolean isValidApikey() {
        return isValidApikey;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
