package com.bridador.data.local.entity;

import com.bridador.data.model.auth.UserInfoResponse;

import java.util.List;

/**
 * The signed-in user cached in the users table. id is the server's user id, so saving the same
 * user again replaces the row.
 */
public class UserEntity {
    private int id;
    private String subjectId;
    private String email;
    private String displayName;
    private String role;
    /** Stored as one JSON text column through StringListConverter. */
    private List<String> roles;
    private double pointBalance;
    private boolean isPremium;
    /** ISO date-time string as the server sent it, or null. */
    private String premiumEndDate;
    private String qrPaymentLink;

    public UserEntity() {}

    /**
     * Copies every field of the server's user; the roles list reference is kept as given.
     */
    public UserEntity(UserInfoResponse info) {
        this.id = info.getId();
        this.subjectId = info.getSubjectId();
        this.email = info.getEmail();
        this.displayName = info.getDisplayName();
        this.role = info.getRole();
        this.roles = info.getRoles();
        this.pointBalance = info.getPointBalance();
        this.isPremium = info.isPremium();
        this.premiumEndDate = info.getPremiumEndDate();
        this.qrPaymentLink = info.getQrPaymentLink();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getSubjectId() { return subjectId; }
    public void setSubjectId(String subjectId) { this.subjectId = subjectId; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles; }

    public double getPointBalance() { return pointBalance; }
    public void setPointBalance(double pointBalance) { this.pointBalance = pointBalance; }

    public boolean isPremium() { return isPremium; }
    public void setPremium(boolean premium) { this.isPremium = premium; }

    public String getPremiumEndDate() { return premiumEndDate; }
    public void setPremiumEndDate(String premiumEndDate) { this.premiumEndDate = premiumEndDate; }

    public String getQrPaymentLink() { return qrPaymentLink; }
    public void setQrPaymentLink(String qrPaymentLink) { this.qrPaymentLink = qrPaymentLink; }
}
