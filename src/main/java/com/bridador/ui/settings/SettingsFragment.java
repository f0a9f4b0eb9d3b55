package com.bridador.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bridador.R;
import com.bridador.databinding.FragmentSettingsBinding;
import com.bridador.ui.main.MainViewModel;

/**
 * Settings overlay: a title bar over a container that shows the menu first and one sub-screen at
 * a time above it. Sub-screens live on the child back stack, so Back (the button or the system
 * key) returns to the menu before it closes the overlay.
 */
public class SettingsFragment extends Fragment {

    private FragmentSettingsBinding binding;
    private MainViewModel mainViewModel;

    /**
     * Enabled only while a sub-screen shows; otherwise Back falls through to MainActivity's
     * overlay callback, which closes the overlay. It must be asked before that callback, so it is
     * added in onResume (see there).
     */
    private final OnBackPressedCallback childBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackListener = this::syncWithBackStack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Activity-scoped, so goBack() acts on the overlay stack MainActivity observes.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        FragmentManager childManager = getChildFragmentManager();
        // After recreation the child manager restores the menu and any sub-screen itself.
        if (childManager.findFragmentById(R.id.settings_container) == null) {
            childManager.beginTransaction()
                    .replace(R.id.settings_container, new SettingsMenuFragment())
                    .commit();
        }
        childManager.addOnBackStackChangedListener(backStackListener);
        syncWithBackStack();

        binding.buttonBackSettings.setOnClickListener(v -> {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                mainViewModel.goBack();
            }
        });
    }

    /**
     * The dispatcher asks the most recently added callback first. A fragment restored with its
     * activity starts before the activity's own callback is added, so adding ours with the view's
     * lifecycle would put it behind; fragments resume only after that, so adding here keeps ours
     * in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        requireActivity().getOnBackPressedDispatcher().addCallback(childBackCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        childBackCallback.remove();
    }

    /**
     * Shows a sub-screen above the current one and titles the bar with titleRes. The title is
     * also kept as the back stack entry's name, so popping or recreating restores the right one.
     */
    public void navigateTo(Fragment child, @StringRes int titleRes) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.settings_container, child)
                .addToBackStack(String.valueOf(titleRes))
                .commit();
        if (binding != null) binding.tvSettingsTitle.setText(titleRes);
    }

    /** Title from the top sub-screen (the menu's own title when none), and Back's owner. */
    private void syncWithBackStack() {
        FragmentManager childManager = getChildFragmentManager();
        int count = childManager.getBackStackEntryCount();
        childBackCallback.setEnabled(count > 0);
        if (binding == null) return;
        int titleRes = R.string.settings_title;
        if (count > 0) {
            String name = childManager.getBackStackEntryAt(count - 1).getName();
            if (name != null) titleRes = Integer.parseInt(name);
        }
        binding.tvSettingsTitle.setText(titleRes);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        binding = null;
    }
}
