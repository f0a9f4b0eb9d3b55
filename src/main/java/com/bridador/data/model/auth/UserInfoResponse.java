package com.bridador.data.model.auth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in user as the backend sends it. roles is null, not empty, when the key is missing.
 */
public class UserInfoResponse {
    @SerializedName("id")
    private int id;

    @SerializedName("subjectId")
    private String subjectId;

    @SerializedName("email")
    private String email;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("role")
    private String role;

    @SerializedName("roles")
    private List<String> roles;

    @SerializedName("pointBalance")
    private double pointBalance;

    @SerializedName("isPremium")
    private boolean isPremium;

    /** ISO date-time, or null when the user has never had premium. */
    @SerializedName("premiumEndDate")
    private String premiumEndDate;

    /** Address of the user's payment QR image. */
    @SerializedName("qrPaymentLink")
    private String qrPaymentLink;

    public int getId() { return id; }
    public String getSubjectId() { return subjectId; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getRole() { return role; }
    public List<String> getRoles() { return roles; }
    public double getPointBalance() { return pointBalance; }
    public boolean isPremium() { return isPremium; }
    public String getPremiumEndDate() { return premiumEndDate; }
    public String getQrPaymentLink() { return qrPaymentLink; }
}
