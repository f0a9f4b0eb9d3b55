/*
 * Shows the home screen: a greeting from a fragment-scoped HomeViewModel, a profile icon with an
 * empty click handler, and a logout button. The logout button calls AuthRepository from the
 * app-wide AppContainer directly instead of going through the view model.
 */
package com.bridador.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.repository.AuthRepository;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;

public class HomeFragment extends Fragment {

    private TextView textMessage;
    private MaterialButton logoutButton;
    private View profileButtonIcon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profileButtonIcon = view.findViewById(R.id.button_profile_icon);
        logoutButton = view.findViewById(R.id.button_logout);
        textMessage = view.findViewById(R.id.text_message);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        // Scoped to this fragment; the factory is given the app-wide container to build the view
        // model with its repository.
        HomeViewModel viewModel = new ViewModelProvider(this, new ViewModelFactory(appContainer)).get(HomeViewModel.class);

        viewModel.getMessage().observe(getViewLifecycleOwner(), message -> {
            // A null message falls back to the string resource; the view model sets a text in its
            // constructor, so the first emission is normally non-null.
            if (message != null) {
                textMessage.setText(message);
            } else {
                textMessage.setText(R.string.hello_mvvm);
            }
        });

        profileButtonIcon.setOnClickListener(v -> {
            // No action yet
        });

        AuthRepository authRepository = appContainer.getAuthRepository();
        // The repository is looked up once here and captured by the click listener.
        logoutButton.setOnClickListener(v -> authRepository.logoutLocal());
    }
}
