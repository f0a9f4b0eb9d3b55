package com.bridador.data.model.feedback;

import com.google.gson.annotations.SerializedName;

/**
 * The stored feedback the server answers with. Only its arrival is checked.
 */
public class FeedbackDto {
    @SerializedName("id")
    public int id;
}
