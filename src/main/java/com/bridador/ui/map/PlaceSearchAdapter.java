/*
 * Shows place autocomplete results in a RecyclerView, with an optional "my location" row placed
 * before them. When showMyLocation is true, adapter position 0 is that row and each later position
 * p shows items index p-1, so getItemViewType, getItemCount and onBindViewHolder must all apply
 * the same offset. submitList and setShowMyLocation change state and then redraw the whole list
 * with notifyDataSetChanged. A click on a row goes either to the place listener, with that row's
 * result, or to the my-location listener.
 */
package com.bridador.ui.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.R;
import com.bridador.data.model.place.AutocompleteResult;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MY_LOCATION = 0;
    private static final int TYPE_PLACE       = 1;

    public interface OnPlaceClickListener {
        void onPlaceClick(AutocompleteResult result);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick();
    }

    private List<AutocompleteResult> items = new ArrayList<>();
    private OnPlaceClickListener listener;
    private OnMyLocationClickListener myLocationListener;
    private boolean showMyLocation = false;

    public void setOnPlaceClickListener(OnPlaceClickListener l) {
        this.listener = l;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener l) {
        this.myLocationListener = l;
    }

    public void setShowMyLocation(boolean show) {
        this.showMyLocation = show;
        notifyDataSetChanged();
    }

    public void submitList(List<AutocompleteResult> newItems) {
        // A null list is stored as an empty one, so getItemCount and binding see zero places
        // instead of failing.
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the my-location row, and only while the flag is set; every other
        // position is a place.
        if (showMyLocation && position == 0) return TYPE_MY_LOCATION;
        return TYPE_PLACE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_MY_LOCATION) {
            View v = inflater.inflate(R.layout.item_my_location, parent, false);
            return new MyLocationViewHolder(v);
        }
        View v = inflater.inflate(R.layout.item_place_result, parent, false);
        return new PlaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyLocationViewHolder) {
            // The listener field is read at click time, so a listener set after binding still
            // receives the click.
            holder.itemView.setOnClickListener(v -> {
                if (myLocationListener != null) myLocationListener.onMyLocationClick();
            });
        } else if (holder instanceof PlaceViewHolder) {
            // The header shifts indices by one: with it shown, position 3 binds items.get(2);
            // without it, items.get(3).
            int placePosition = showMyLocation ? position - 1 : position;
            AutocompleteResult item = items.get(placePosition);
            PlaceViewHolder ph = (PlaceViewHolder) holder;
            ph.tvName.setText(item.getName());
            ph.tvAddress.setText(item.getAddress());
            ph.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onPlaceClick(item);
            });
        }
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // For example, 5 results with the header give 6 rows, and an empty list with the header
        // still gives 1 row.
        return showMyLocation ? count + 1 : count;
    }

    static class MyLocationViewHolder extends RecyclerView.ViewHolder {
        MyLocationViewHolder(View itemView) { super(itemView); }
    }

    static class PlaceViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvAddress;

        PlaceViewHolder(View itemView) {
            super(itemView);
            tvName    = itemView.findViewById(R.id.tvPlaceName);
            tvAddress = itemView.findViewById(R.id.tvPlaceAddress);
        }
    }
}
