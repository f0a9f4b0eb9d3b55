/*
 * Shows the signed-in user's profile and links to other screens. It observes the activity-scoped
 * ProfileViewModel's user stream to fill name, email, role, point balance and premium status.
 * While the user is premium, it also runs an expiry notification check. The view model's
 * refreshing flag and refresh message drive the balance refresh button and one-time toasts. Edit,
 * subscription, event history and payment history open as MainViewModel overlays. Logout clears
 * the overlay before calling the view model's logout.
 */
package com.bridador.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;
import com.bridador.util.NotificationHelper;

public class ProfileFragment extends Fragment {

    private TextView textDisplayName, textEmail, textRole, textPointBalance;
    private TextView textPremiumStatus, textPremiumEndDate;
    private LinearLayout layoutPremiumEndDate;
    private MaterialButton logoutButton, subscriptionButton, myEventsButton, backButton;
    private MaterialButton refreshBalanceButton;

    private ProfileViewModel viewModel;
    private MainViewModel mainViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textDisplayName = view.findViewById(R.id.text_display_name_profile);
        textEmail = view.findViewById(R.id.text_email_profile);
        textRole = view.findViewById(R.id.text_role_profile);
        textPointBalance = view.findViewById(R.id.text_point_balance);
        textPremiumStatus = view.findViewById(R.id.text_premium_status);
        textPremiumEndDate = view.findViewById(R.id.text_premium_end_date);
        layoutPremiumEndDate = view.findViewById(R.id.layout_premium_end_date);
        logoutButton = view.findViewById(R.id.button_logout_profile);
        backButton = view.findViewById(R.id.button_back);
        subscriptionButton = view.findViewById(R.id.button_subscription);
        myEventsButton = view.findViewById(R.id.button_my_events);
        refreshBalanceButton = view.findViewById(R.id.button_refresh_balance);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        AppContainer container = app.appContainer;
        ViewModelFactory factory = new ViewModelFactory(container);
        // Activity scope makes this the same ProfileViewModel that EditProfileFragment obtains in
        // the same activity, so a saved name reaches this screen through the shared user stream.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(ProfileViewModel.class);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        viewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            // A null user leaves all views with their previous text.
            if (user == null) return;
            textDisplayName.setText(user.getDisplayName());
            textEmail.setText(user.getEmail());
            textRole.setText(user.getRole());
            textPointBalance.setText(getString(R.string.format_points, user.getPointBalance()));
            if (user.isPremium()) {
                textPremiumStatus.setText(R.string.premium_active);

                String premiumEnd = user.getPremiumEndDate();
                if (premiumEnd != null && !premiumEnd.isEmpty()) {
                    layoutPremiumEndDate.setVisibility(View.VISIBLE);
                    // Only the date part of an ISO-style timestamp is kept: "YYYY-MM-DDThh:mm"
                    // becomes "YYYY-MM-DD". A value without "T" is shown unchanged.
                    String displayDate = premiumEnd;
                    if (premiumEnd.contains("T")) {
                        displayDate = premiumEnd.substring(0, premiumEnd.indexOf("T"));
                    }
                    textPremiumEndDate.setText(displayDate);
                } else {
                    layoutPremiumEndDate.setVisibility(View.GONE);
                }

                // The premium notification preference defaults to enabled when the key has never
                // been written.
                boolean notifPremiumEnabled = requireContext()
                        .getSharedPreferences("bridador_settings", Context.MODE_PRIVATE)
                        .getBoolean("pref_notif_premium", true);
                // This runs on every user emission while premium. The raw end date, which may be
                // null or empty, is passed through together with the preference, and
                // NotificationHelper decides what to do with them.
                NotificationHelper.checkPremiumExpiry(requireContext(), user.getPremiumEndDate(), notifPremiumEnabled);
            } else {
                textPremiumStatus.setText(R.string.not_premium);
                // For non-premium users the end-date row is hidden outright, whatever end date the
                // entity holds.
                layoutPremiumEndDate.setVisibility(View.GONE);
            }
        });

        viewModel.getRefreshing().observe(getViewLifecycleOwner(), refreshing -> {
            refreshBalanceButton.setEnabled(!refreshing);
            refreshBalanceButton.setText(refreshing ? R.string.loading : R.string.refresh_balance);
        });

        viewModel.getRefreshMessage().observe(getViewLifecycleOwner(), msg -> {
            // Null and empty are ignored, and that includes the null written by
            // clearRefreshMessage below, so each message is toasted once.
            if (msg == null || msg.isEmpty()) return;
            // "__network_error__" is a marker from the repository and is replaced with the
            // localized network error. Any other text, including the view model's success text, is
            // shown as is.
            String display = "__network_error__".equals(msg)
                    ? getString(R.string.error_network)
                    : msg;
            Toast.makeText(requireContext(), display, Toast.LENGTH_SHORT).show();
            // The message is cleared after showing it, because the activity-scoped view model
            // would otherwise redeliver it when this view is recreated.
            viewModel.clearRefreshMessage();
        });

        view.findViewById(R.id.button_edit_profile).setOnClickListener(v ->
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.EDIT_PROFILE));

        refreshBalanceButton.setOnClickListener(v -> viewModel.refreshBalance());

        subscriptionButton.setOnClickListener(v ->
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.SUBSCRIPTION));

        myEventsButton.setOnClickListener(v ->
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.EVENT_HISTORY));

        view.findViewById(R.id.button_payment_history).setOnClickListener(v ->
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.PAYMENT_HISTORY));

        logoutButton.setOnClickListener(v -> {
            // The overlay is dropped before the local logout, so the overlay state does not keep
            // pointing at a profile-related screen once the session ends.
            mainViewModel.clearOverlay();
            viewModel.logout();
        });

        backButton.setOnClickListener(v -> mainViewModel.goBack());
    }
}
