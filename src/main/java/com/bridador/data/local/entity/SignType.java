/*
 * Enumerates the supported sign kinds. Each ties a numeric id to an icon, a display string, a
 * spoken-warning string and a speed-value flag, all fixed at declaration. Code that holds only the
 * stored number, such as MapObjectEntity.signType, turns it back into a constant through fromId,
 * which scans the constants in declaration order.
 */
package com.bridador.data.local.entity;

import com.bridador.R;

/**
 * Lijst van waarschuwingstekens die BridaDor ondersteunt.
 *
 * id          — numerieke waarde van het teken, o.a. in MapObjectEntity.signType.
 * iconRes     — drawable-icoon van het teken.
 * displayTextRes — leesbare naam (string-resource).
 * voiceStringRes — gesproken waarschuwing (string-resource).
 * hasSpeedValue  — true voor MAX_SPEED_LIMIT en MIN_SPEED_LIMIT.
 */
public enum SignType {

    /**
     * Ids run from 3 to 14 without gaps or repeats. fromId returns the first match, so a
     * duplicated id would hide the later constant.
     */
    MAX_SPEED_LIMIT(3,  R.drawable.ic_sign_speed_limit,     R.string.warning_sign_speed_limit,      R.string.voice_warning_speed_limit,      true),
    MIN_SPEED_LIMIT(4,  R.drawable.ic_sign_min_speed,       R.string.warning_sign_min_speed,        R.string.voice_warning_min_speed,        true),
    RESIDENTIAL_ENTER(5,  R.drawable.ic_sign_residential,       R.string.warning_sign_residential,      R.string.voice_warning_residential,      false),
    RESIDENTIAL_END(6,  R.drawable.ic_sign_residential_end,     R.string.warning_sign_residential_end,  R.string.voice_warning_residential_end,  false),
    /**
     * The four end-of-restriction signs (ids 7, 8, 9 and 11) share one icon and differ only in
     * their display and voice strings.
     */
    END_ALL_LIMITS(7,  R.drawable.ic_sign_end_restriction,     R.string.warning_sign_end_limits,       R.string.voice_warning_end_limits,       false),
    END_MIN_SPEED_LIMIT(8,  R.drawable.ic_sign_end_restriction,     R.string.warning_sign_end_min_speed,    R.string.voice_warning_end_min_speed,    false),
    END_MAX_SPEED_LIMIT(9,  R.drawable.ic_sign_end_restriction,     R.string.warning_sign_end_max_speed,    R.string.voice_warning_end_max_speed,    false),
    NO_OVERTAKING(10, R.drawable.ic_sign_no_overtaking,       R.string.warning_sign_no_overtaking,    R.string.voice_warning_no_overtaking,    false),
    END_NO_OVERTAKING(11, R.drawable.ic_sign_end_restriction,     R.string.warning_sign_end_no_overtaking, R.string.voice_warning_end_no_overtaking, false),
    NO_LEFT_TURN(12, R.drawable.ic_sign_no_left_turn,       R.string.warning_sign_no_left_turn,     R.string.voice_warning_no_left_turn,     false),
    NO_RIGHT_TURN(13, R.drawable.ic_sign_no_right_turn,      R.string.warning_sign_no_right_turn,    R.string.voice_warning_no_right_turn,    false),
    NO_U_TURN(14, R.drawable.ic_sign_no_u_turn,          R.string.warning_sign_no_u_turn,        R.string.voice_warning_no_u_turn,        false);
    /**
     * All five fields are final and set once by the constructor, so each constant's data cannot
     * change at runtime.
     */
    public final int id;
    public final int iconRes;
    public final int displayTextRes;
    public final int voiceStringRes;
    public final boolean hasSpeedValue;

    SignType(int id, int iconRes, int displayTextRes, int voiceStringRes, boolean hasSpeedValue) {
        this.id = id;
        this.iconRes = iconRes;
        this.displayTextRes = displayTextRes;
        this.voiceStringRes = voiceStringRes;
        this.hasSpeedValue = hasSpeedValue;
    }
    /**
     * Linear search over values(), which builds a fresh array on each call. It returns null for
     * any unlisted id, for example fromId(2) or fromId(15), so callers must check the result
     * before reading its fields.
     */
    public static SignType fromId(int id) {
        for (SignType s : values()) {
            if (s.id == id) return s;
        }
        return null;
    }
}
