/*
 * Top-level settings menu with six rows. Each row builds a fresh child screen and hands it, with
 * its title resource, to the enclosing SettingsFragment's navigateTo. The menu keeps no state of
 * its own beyond the view binding.
 */
package com.bridador.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridador.R;
import com.bridador.databinding.FragmentSettingsMenuBinding;

public class SettingsMenuFragment extends Fragment {

    private FragmentSettingsMenuBinding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentSettingsMenuBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes this menu is hosted as a child of SettingsFragment. A different parent
        // type would throw ClassCastException, and no parent at all makes the tap do nothing. The
        // same pattern repeats for each row below.
        binding.itemGeneral.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            // A new fragment is created on every tap, so each time a sub-screen opens it starts
            // from a fresh instance.
            if (parent != null) parent.navigateTo(new SettingsGeneralFragment(), R.string.settings_general);
        });
        binding.itemWarning.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            if (parent != null) parent.navigateTo(new SettingsWarningFragment(), R.string.settings_warning);
        });
        binding.itemAudio.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            if (parent != null) parent.navigateTo(new SettingsAudioFragment(), R.string.settings_audio);
        });
        binding.itemOverlay.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            if (parent != null) parent.navigateTo(new SettingsOverlayFragment(), R.string.settings_overlay);
        });
        binding.itemNotifications.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            if (parent != null) parent.navigateTo(new SettingsNotificationFragment(), R.string.settings_notifications);
        });
        binding.itemPrivacy.setOnClickListener(v -> {
            SettingsFragment parent = (SettingsFragment) getParentFragment();
            if (parent != null) parent.navigateTo(new SettingsPrivacyFragment(), R.string.settings_privacy);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the binding so click listeners and views are not held once the view is destroyed.
        binding = null;
    }
}
