/*
 * Renders route history rows and forwards the two row actions, a tap on the row and a tap on its
 * delete button, to an OnItemClickListener supplied by the owner. The adapter only displays what
 * setItems gives it. Deleting or re-running a route is left to the listener, and setItems must be
 * called again for the list to change.
 */
package com.bridador.ui.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.R;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteHistoryAdapter extends RecyclerView.Adapter<RouteHistoryAdapter.ViewHolder> {

    private final List<RouteHistoryDto> items = new ArrayList<>();
    /**
     * Set once at construction and shared by every row's click handlers.
     */
    private final OnItemClickListener listener;

    /**
     * Both callbacks receive the bound DTO itself rather than a position, so they refer to the
     * route shown even after rows are rebound.
     */
    public interface OnItemClickListener {
        void onNavigateAgain(RouteHistoryDto route);
        void onDelete(RouteHistoryDto route);
    }

    public RouteHistoryAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the items and rebinds every row without computing a diff.
     */
    public void setItems(List<RouteHistoryDto> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textOrigin;
        private final TextView textDest;
        private final TextView textMeta;
        private final TextView textStatus;
        private final ImageButton btnDelete;

        ViewHolder(@NonNull View v) {
            super(v);
            textOrigin = v.findViewById(R.id.text_route_origin);
            textDest = v.findViewById(R.id.text_route_dest);
            textMeta = v.findViewById(R.id.text_route_meta);
            textStatus = v.findViewById(R.id.text_route_status);
            btnDelete = v.findViewById(R.id.btn_delete_route);
        }

        void bind(RouteHistoryDto route, OnItemClickListener listener) {
            // A null origin or destination shows "?" instead of an empty field.
            textOrigin.setText(route.originName != null ? route.originName : "?");
            textDest.setText(route.destinationName != null ? route.destinationName : "?");
            // Start time, distance in km and duration in minutes fill the three placeholders of
            // format_route_metadata, in that order.
            textMeta.setText(itemView.getContext().getString(
                    R.string.format_route_metadata,
                    DateTimeUtils.toLocalDateTime(route.startedAt),
                    route.distanceKm,
                    route.durationMinutes
            ));

            // Completed and abandoned routes reuse the event status colors for active and
            // inactive.
            if (route.wasCompleted) {
                textStatus.setText(itemView.getContext().getString(R.string.route_completed));
                textStatus.setTextColor(itemView.getContext().getColor(R.color.event_status_active));
            } else {
                textStatus.setText(itemView.getContext().getString(R.string.route_abandoned));
                textStatus.setTextColor(itemView.getContext().getColor(R.color.event_status_inactive));
            }

            // Listeners are replaced on each bind, so a recycled row reports the route it
            // currently shows.
            itemView.setOnClickListener(v -> listener.onNavigateAgain(route));
            btnDelete.setOnClickListener(v -> listener.onDelete(route));
        }
    }
}
