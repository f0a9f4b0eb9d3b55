/*
 * Renders a list of EventDto items in a RecyclerView, one item_event_history row per event.
 * setItems copies the given list into the adapter's own list and rebinds every row. Each
 * ViewHolder looks up its child views once and fills them in bind from the event's type, creation
 * time, active flag and vote counts.
 */
package com.bridador.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.R;
import com.bridador.data.model.event.EventDto;
import com.bridador.data.model.event.EventType;
import com.bridador.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryAdapter extends RecyclerView.Adapter<EventHistoryAdapter.ViewHolder> {

    private final List<EventDto> items = new ArrayList<>();

    /**
     * Copies rather than keeps the caller's list, so later changes to that list do not reach the
     * adapter until the next call; notifyDataSetChanged rebinds every row because no diff is
     * computed.
     */
    public void setItems(List<EventDto> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the six child views once per inflated row, so rebinding a recycled row does no view
     * search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconEventType;
        private final TextView textEventType;
        private final TextView textDate;
        private final TextView textStatus;
        private final TextView textConfirms;
        private final TextView textIncorrect;

        ViewHolder(@NonNull View v) {
            super(v);
            iconEventType = v.findViewById(R.id.icon_event_type_history);
            textEventType = v.findViewById(R.id.text_event_type_history);
            textDate = v.findViewById(R.id.text_event_date_history);
            textStatus = v.findViewById(R.id.text_event_status_history);
            textConfirms = v.findViewById(R.id.text_confirm_count_history);
            textIncorrect = v.findViewById(R.id.text_incorrect_count_history);
        }

        void bind(EventDto event) {
            Context ctx = itemView.getContext();

            // Converts the raw eventType value into the EventType enum, whose icon and label
            // resources fill the first two views.
            EventType eventType = EventType.fromValue(event.eventType);

            iconEventType.setImageResource(eventType.iconRes);
            textEventType.setText(ctx.getString(eventType.labelRes));
            textDate.setText(DateTimeUtils.toLocalDateTime(event.createdAt));

            // The active flag picks both the status text and its color, and both are set on every
            // bind, so a recycled row never keeps the previous event's state.
            textStatus.setText(
                    event.isActive
                            ? ctx.getString(R.string.event_status_active)
                            : ctx.getString(R.string.event_status_inactive)
            );

            textStatus.setTextColor(
                    ctx.getColor(
                            event.isActive
                                    ? R.color.event_status_active
                                    : R.color.event_status_inactive
                    )
            );

            // Counts go through format strings; for example, a confirmCount of 4 fills the
            // confirm_count_format placeholder with 4.
            textConfirms.setText(ctx.getString(R.string.confirm_count_format, event.confirmCount));
            textIncorrect.setText(ctx.getString(R.string.incorrect_count_format, event.incorrectCount));
        }
    }
}
