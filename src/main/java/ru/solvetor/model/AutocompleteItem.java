package ru.solvetor.model;

/**
 * One suggestion under the query field: a saved search (local) with its filters, or a bare query
 * from the server. toString gives the query, which AutoCompleteTextView writes into the field.
 */
public class AutocompleteItem {
    private String query;
    private float priceFrom;
    private float priceTo;
    private boolean inStock;
    private boolean freeShipping;
    private String sortBy;
    /**
     * Only local items carry filters. A server item sets just the query, so its other fields keep
     * 0, false and null.
     */
    private boolean local;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public float getPriceFrom() {
        return priceFrom;
    }

    public void setPriceFrom(float priceFrom) {
        this.priceFrom = priceFrom;
    }

    public float getPriceTo() {
        return priceTo;
    }

    public void setPriceTo(float priceTo) {
        this.priceTo = priceTo;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    public boolean isFreeShipping() {
        return freeShipping;
    }

    public void setFreeShipping(boolean freeShipping) {
        this.freeShipping = freeShipping;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * AutoCompleteTextView writes this text into the field when an item is picked, so it must stay
     * the bare query.
     */
    @Override
    public String toString() {
        return query;
    }
}
