/*
 * Lists subscription plans, shows the user's point balance, and buys a plan after the user
 * confirms in a dialog. SubscriptionViewModel does the loading and buying and exposes LiveData for
 * the user, plans, loading, messages and insufficient balance, which this fragment renders. The
 * activity's MainViewModel handles navigating back and opening the top-up overlay when the balance
 * is too low. Plans are requested last, after every observer is attached.
 */
package com.bridador.ui.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;

public class SubscriptionFragment extends Fragment {

    private SubscriptionViewModel viewModel;
    private MainViewModel mainViewModel;
    private SubscriptionPlanAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton buttonBack =
                view.findViewById(R.id.button_back_subscription);
        RecyclerView recyclerPlans = view.findViewById(R.id.recycler_plans);
        ProgressBar progressBar = view.findViewById(R.id.progress_subscription);
        TextView textBalance = view.findViewById(R.id.text_balance_subscription);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        AppContainer appContainer = app.appContainer;
        viewModel = new ViewModelProvider(this,
                new ViewModelFactory(appContainer)).get(SubscriptionViewModel.class);

        // Obtained with the default factory from the activity scope, so this is the activity's
        // shared MainViewModel and not a new one.
        mainViewModel = new ViewModelProvider(requireActivity())
                .get(MainViewModel.class);

        // Tapping buy only opens a confirmation dialog, and the purchase starts only from its
        // positive button; cancelling does nothing.
        adapter = new SubscriptionPlanAdapter(plan -> {
            String message = getString(R.string.confirm_buy_message,
                    plan.getName(),
                    plan.getDurationDays(),
                    plan.getPriceInPoints());
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.confirm_buy_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        viewModel.buyPlan(plan.getId(), plan.getPriceInPoints());
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });

        recyclerPlans.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerPlans.setAdapter(adapter);

        viewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            // A null user leaves the balance text as it was.
            if (user != null) {
                textBalance.setText(getString(R.string.format_points,
                        user.getPointBalance()));
            }
        });

        viewModel.getPlans().observe(getViewLifecycleOwner(), plans -> {
            if (plans != null) {
                // A null list is skipped, so the adapter always keeps a non-null list.
                adapter.setPlans(plans);
            }
        });

        viewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });

        viewModel.getMessage().observe(getViewLifecycleOwner(), message -> {
            if (message != null && !message.isEmpty()) {
                // The marker string "__network_error__" is shown as the localized network error
                // text; any other non-empty message is shown as it is.
                String displayedMessage = "__network_error__".equals(message) ?
                        getString(R.string.error_network) : message;
                Toast.makeText(requireContext(),
                        displayedMessage, Toast.LENGTH_SHORT).show();
            }
        });

        viewModel.getInsufficientBalance().observe(getViewLifecycleOwner(),
                insufficient -> {
                    if (insufficient != null && insufficient) {
                        // The flag is reset before reacting, so a recreated view that observes
                        // again does not show the toast and open the overlay a second time.
                        viewModel.onInsufficientBalanceHandled();
                        Toast.makeText(requireContext(),
                                R.string.insufficient_balance,
                                Toast.LENGTH_SHORT).show();
                        mainViewModel.showOverlay(MainViewModel.OverlayScreen.TOP_UP);
                    }
                });

        buttonBack.setOnClickListener(v -> mainViewModel.goBack());

        // Called on each view creation, so plans are fetched again whenever the view is recreated.
        viewModel.loadPlans();
    }
}
