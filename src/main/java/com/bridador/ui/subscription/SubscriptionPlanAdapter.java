/*
 * Binds PlanDto items to rows that show each plan's name, price in points and duration in days,
 * each with a buy button. The buy button hands its plan to the listener given to the constructor,
 * and the hosting screen decides what a purchase does. Its list is replaced as a whole through
 * setPlans.
 */
package com.bridador.ui.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;
import com.bridador.data.model.subscription.PlanDto;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlanAdapter
        extends RecyclerView.Adapter<SubscriptionPlanAdapter.PlanViewHolder> {

    public interface OnBuyClickListener {
        void onBuyClick(PlanDto plan);
    }

    private final OnBuyClickListener listener;
    /**
     * Starts empty, so the item count is zero until setPlans is called.
     */
    private List<PlanDto> plans = new ArrayList<>();

    public SubscriptionPlanAdapter(OnBuyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the list it is given rather than a copy and redraws every row; the list must not be
     * null, because getItemCount calls size() on it.
     */
    public void setPlans(List<PlanDto> plans) {
        this.plans = plans;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_plan, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        holder.bind(plans.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    static class PlanViewHolder extends RecyclerView.ViewHolder {
        private final TextView textName;
        private final TextView textPrice;
        private final TextView textDuration;
        private final MaterialButton buttonBuy;

        PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_plan_name);
            textPrice = itemView.findViewById(R.id.text_plan_price);
            textDuration = itemView.findViewById(R.id.text_plan_duration);
            buttonBuy = itemView.findViewById(R.id.button_buy_plan);
        }

        /**
         * The click listener is set again on every bind because holders are recycled, so the
         * lambda always captures the plan that is currently shown.
         */
        void bind(PlanDto plan, OnBuyClickListener listener) {
            textName.setText(plan.getName());
            textPrice.setText(itemView.getContext().getString(
                    R.string.format_points, plan.getPriceInPoints()));
            textDuration.setText(itemView.getContext().getString(
                    R.string.format_duration_days, plan.getDurationDays()));
            buttonBuy.setOnClickListener(v -> listener.onBuyClick(plan));
        }
    }
}
