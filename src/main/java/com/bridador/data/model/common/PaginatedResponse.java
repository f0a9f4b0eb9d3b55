/*
 * Generic page wrapper that Gson fills from a paged response, where T is the element type of
 * items. The counts and previous/next flags are taken as sent and never computed or checked
 * against items here.
 */
package com.bridador.data.model.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaginatedResponse<T> {
    @SerializedName("items")
    public List<T> items;
    @SerializedName("pageIndex")
    public int pageIndex;
    @SerializedName("totalPages")
    public int totalPages;
    @SerializedName("totalCount")
    public int totalCount;
    @SerializedName("hasPreviousPage")
    public boolean hasPreviousPage;
    @SerializedName("hasNextPage")
    public boolean hasNextPage;
}
