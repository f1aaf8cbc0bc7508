/*
 * Gson model of one page of product search results. It has the same paging, API-key flag and error
 * fields as DealResponse, but holds a Product list. products is null when its key is absent, and
 * the count fields read as 0.
 */
package ru.solvetor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {
    @SerializedName("products")
    private List<Product> products;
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

    public List<Product> getProducts() {
        return products;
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
