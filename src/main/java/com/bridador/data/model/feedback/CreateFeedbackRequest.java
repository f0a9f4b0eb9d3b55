/*
 * Immutable feedback body carrying the message text and whether to send it anonymously, serialized
 * by Gson.
 */
package com.bridador.data.model.feedback;

import com.google.gson.annotations.SerializedName;

public class CreateFeedbackRequest {

    @SerializedName("isAnonymous")
    private final boolean isAnonymous;

    /**
     * The key is capitalized as Message, unlike isAnonymous; JSON keys are case-sensitive, so
     * changing it changes the body that is sent.
     */
    @SerializedName("Message")
    private final String message;

    public CreateFeedbackRequest(boolean isAnonymous, String message) {
        this.isAnonymous = isAnonymous;
        this.message = message;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public String getMessage() {
        return message;
    }
}
