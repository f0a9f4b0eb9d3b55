package com.bridador.ui.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.R;
import com.bridador.data.model.wallet.PointTransactionDto;
import com.bridador.databinding.ItemTransactionBinding;
import com.bridador.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of point transactions: signed amount, local date, description and type as the server
 * names it.
 */
public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder> {

    private final List<PointTransactionDto> items = new ArrayList<>();

    /**
     * Replaces the contents and rebinds every row. The list is copied, so later changes to it by
     * the caller do not show here; it must not be null.
     */
    public void setItems(List<PointTransactionDto> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemTransactionBinding binding = ItemTransactionBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ItemTransactionBinding binding;

        ViewHolder(@NonNull ItemTransactionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(PointTransactionDto transaction) {
            Context context = itemView.getContext();
            // The amount is signed: a purchase shows with "-", a credit with "+".
            binding.tvTransactionAmount.setText(
                    context.getString(R.string.format_points_signed, transaction.amount));
            binding.tvTransactionDate.setText(DateTimeUtils.toLocalDateTime(transaction.createdAt));
            // Every field is set on each bind, including empty ones, because holders are recycled.
            binding.tvTransactionDescription.setText(
                    transaction.description != null ? transaction.description : "");
            binding.tvTransactionType.setText(transaction.type != null ? transaction.type : "");
        }
    }
}
