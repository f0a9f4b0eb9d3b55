/*
 * Maps each numeric event code to a string resource for its label and a drawable for its icon, so
 * the int codes in the event request and response models can be shown in the UI.
 */
package com.bridador.data.model.event;

import com.bridador.R;

public enum EventType {
    TRAFFIC(0, R.string.event_type_traffic, R.drawable.ic_event_traffic),
    CRASH(1, R.string.event_type_crash, R.drawable.ic_event_crash),
    HAZARD(2, R.string.event_type_hazard, R.drawable.ic_event_hazard),
    CLOSURE(3, R.string.event_type_closure, R.drawable.ic_event_closure),
    BLOCKED_LANE(4, R.string.event_type_blocked_lane, R.drawable.ic_event_blocked_lane);

    public final int value;
    public final int labelRes;
    public final int iconRes;

    EventType(int value, int labelRes, int iconRes) {
        this.value = value;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    /**
     * Linear scan over all constants; an unknown code such as 7 or -1 returns TRAFFIC instead of
     * null, so callers cannot tell an unknown code apart from real traffic.
     */
    public static EventType fromValue(int value) {
        for (EventType t : values()) if (t.value == value) return t;
        return TRAFFIC;
    }
}
