/*
 * Gson-mapped error body exposing only its message field through a read-only getter.
 */
package com.bridador.data.model.auth;

import com.google.gson.annotations.SerializedName;

public class ApiError {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
