package com.bridador.data.model.wallet;

import com.google.gson.annotations.SerializedName;

/**
 * One change of the user's point balance. amount is signed: a purchase is negative. createdAt stays
 * a raw string.
 */
public class PointTransactionDto {
    @SerializedName("id")
    public int id;

    @SerializedName("amount")
    public double amount;

    @SerializedName("type")
    public String type;

    @SerializedName("description")
    public String description;

    @SerializedName("createdAt")
    public String createdAt;
}
