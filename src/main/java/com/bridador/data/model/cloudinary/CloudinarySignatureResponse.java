/*
 * Gson target for an upload-signing response, holding the signature, its timestamp, cloud name,
 * API key and folder as public mutable fields with no checks.
 */
package com.bridador.data.model.cloudinary;

import com.google.gson.annotations.SerializedName;

public class CloudinarySignatureResponse {
    @SerializedName("signature")
    public String signature;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("cloudName")
    public String cloudName;
    @SerializedName("apiKey")
    public String apiKey;
    @SerializedName("folder")
    public String folder;
}
