/*
 * Immutable purchase body naming a plan by id, serialized by Gson as planId.
 */
package com.bridador.data.model.subscription;

import com.google.gson.annotations.SerializedName;

public class BuyPlanRequest {
    @SerializedName("planId")
    private final int planId;

    public BuyPlanRequest(int planId) {
        this.planId = planId;
    }

    public int getPlanId() {
        return planId;
    }
}
