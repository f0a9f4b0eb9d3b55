/*
 * Immutable request body with one display name, written by Gson under the JSON key displayName.
 */
package com.bridador.data.model.auth;

import com.google.gson.annotations.SerializedName;

public class UpdateUserRequest {
    @SerializedName("displayName")
    private final String displayName;

    public UpdateUserRequest(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
