/*
 * Starts the session check as the splash view appears and routes according to the auth state that
 * SessionManager publishes. SplashViewModel writes that state, and this fragment observes it
 * through the shared AppContainer. An authenticated state starts MainActivity in a fresh task and
 * finishes the current activity. An unauthenticated state navigates to login through the nav
 * graph, and any other state is ignored.
 */
package com.bridador.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainActivity;
import com.bridador.util.SessionManager;

public class SplashFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        AppContainer appContainer = app.appContainer;

        // Scoped to the fragment, so the view model lives only as long as the splash screen.
        SplashViewModel viewModel = new ViewModelProvider(this,
                new ViewModelFactory(appContainer)).get(SplashViewModel.class);

        NavController navController = Navigation.findNavController(view);

        // The check runs before observing, but LiveData hands a new observer its latest value, so
        // a state that is set synchronously here is still delivered.
        viewModel.checkAuth();

        appContainer.getSessionManager().getAuthStateInternal().observe(
                getViewLifecycleOwner(), state -> {
                    if (state == SessionManager.AuthState.AUTHENTICATED) {
                        launchMainAndFinish();
                    } else if (state == SessionManager.AuthState.UNAUTHENTICATED) {
                        navController.navigate(R.id.action_splash_to_login);
                    }
                });
    }

    private void launchMainAndFinish() {
        Intent intent = new Intent(
                requireActivity(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the current task, so pressing back from
        // MainActivity cannot return to the splash screen.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
