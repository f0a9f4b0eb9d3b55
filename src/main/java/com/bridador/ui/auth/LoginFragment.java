/*
 * Shows the sign-in buttons; each asks AuthViewModel to start login with a provider name. The
 * screen mirrors authState in the progress bar, the button enablement and the error text. A
 * Success with destination HOME opens MainActivity in a fresh task and finishes the hosting
 * activity. A started login stays in Loading until another screen handles the redirect, so
 * onResume sets a leftover Loading back to Idle. That makes the buttons usable again when the user
 * returns without finishing sign-in.
 */
package com.bridador.ui.auth;

import android.content.Intent;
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

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainActivity;

public class LoginFragment extends Fragment {

    private AuthViewModel viewModel;
    
    private MaterialButton loginGoogleButton, loginFacebookButton;
    private ProgressBar progressBar;
    private TextView errorTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        // The one-argument factory leaves Application null, which AuthViewModel does not need.
        ViewModelFactory factory = new ViewModelFactory(appContainer);
        viewModel = new ViewModelProvider(this, factory).get(AuthViewModel.class);

        loginGoogleButton = view.findViewById(R.id.login_google_button);
        loginFacebookButton = view.findViewById(R.id.login_facebook_button);
        progressBar = view.findViewById(R.id.login_progress);
        errorTextView = view.findViewById(R.id.login_error);

        // Both steps use the views found above, so they must run after the findViewById calls.
        setupObservers();
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, the user taps Google, leaves for the sign-in page and comes back with Back.
        // The state is still Loading, so it is reset and the observer re-enables both buttons.
        if (viewModel != null && viewModel.getAuthState().getValue() instanceof AuthUiState.Loading) {
            viewModel.resetState();
        }
    }

    private void setupListeners() {
        loginGoogleButton.setOnClickListener(v -> {
            viewModel.login(requireActivity(), "google");
        });

        loginFacebookButton.setOnClickListener(v -> {
            viewModel.login(requireActivity(), "facebook");
        });
    }

    private void setupObservers() {
        // The observer is bound to the view lifecycle, so updates stop when the view is destroyed.
        // A Success with OTP or LOGIN only stops the spinner.
        viewModel.getAuthState().observe(getViewLifecycleOwner(), state -> {
            if (state instanceof AuthUiState.Loading) {
                setLoading(true);
            } else if (state instanceof AuthUiState.Success) {
                setLoading(false);
                AuthUiState.Success success = (AuthUiState.Success) state;
                if (success.getDestination() == AuthUiState.Success.AuthDestination.HOME) {
                    navigateToHome();
                }
            } else if (state instanceof AuthUiState.Error) {
                setLoading(false);
                // showError must follow setLoading(false), because setLoading always hides the
                // error text and would otherwise erase the message just shown.
                showError(((AuthUiState.Error) state).getMessage());
            } else {
                setLoading(false);
            }
        });
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        loginGoogleButton.setEnabled(!isLoading);
        loginFacebookButton.setEnabled(!isLoading);
        // Every state change clears any earlier error, so a new attempt starts without a stale
        // message.
        errorTextView.setVisibility(View.GONE);
    }

    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void navigateToHome() {
        Intent intent = new Intent(requireActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
