/*
 * Voice settings screen with a language spinner and a volume slider, both read from and written to
 * the activity-scoped SettingsViewModel. The spinner lists names built from the language name
 * arrays and maps each position back to an entry in language_codes, so all three arrays must share
 * one order and length. Listeners are attached after the saved values are shown, and each listener
 * filters out events the code itself caused before saving.
 */
package com.bridador.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.databinding.FragmentSettingsAudioBinding;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;

public class SettingsAudioFragment extends Fragment {

    private FragmentSettingsAudioBinding binding;
    private SettingsViewModel settingsViewModel;
    private boolean userInteracted = false;  // guard against setSelection triggering callback

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentSettingsAudioBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppContainer container = ((MyApplication) requireActivity().getApplication()).appContainer;
        // Scoped to the activity, so this screen shares one SettingsViewModel instance with the
        // other fragments of the same activity that request it this way.
        settingsViewModel = new ViewModelProvider(
                requireActivity(),
                new ViewModelFactory(container)
        ).get(SettingsViewModel.class);

        String[] codes = getResources().getStringArray(R.array.language_codes);
        String[] displayItems = buildDisplayItems();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, displayItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerVoiceLanguage.setAdapter(adapter);

        String savedCode = settingsViewModel.getVoiceLang();
        // An unknown or missing saved code selects position 0.
        binding.spinnerVoiceLanguage.setSelection(indexOfCode(codes, savedCode));

        binding.spinnerVoiceLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The first callback after the listener is attached comes from the initial
                // selection, not the user, so it is dropped. Every later callback is saved.
                if (!userInteracted) {
                    userInteracted = true;
                    return;
                }
                settingsViewModel.saveVoiceLang(codes[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Volume slider
        int savedVolume = settingsViewModel.getVoiceVolume();
        binding.sliderVoiceVolume.setValue(savedVolume);
        binding.sliderVoiceVolume.addOnChangeListener((slider, value, fromUser) -> {
            // Only drags by the user are saved, so the setValue above does not write back. The
            // float value is truncated to int, so 72.9 is stored as 72.
            if (fromUser) settingsViewModel.saveVoiceVolume((int) value);
        });
    }

    /** Returns display strings in the same order as {@code language_codes}. */
    private String[] buildDisplayItems() {
        String[] nativeNames    = getResources().getStringArray(R.array.language_native_names);
        String[] localizedNames = getResources().getStringArray(R.array.language_localized_names);
        String[] items = new String[nativeNames.length];
        for (int i = 0; i < nativeNames.length; i++) {
            // For example, native "Deutsch" with localized "German" gives "Deutsch (German)",
            // while equal names show once. localizedNames needs at least as many entries as
            // nativeNames.
            items[i] = nativeNames[i].equals(localizedNames[i])
                    ? nativeNames[i]
                    : nativeNames[i] + " (" + localizedNames[i] + ")";
        }
        return items;
    }

    private int indexOfCode(String[] codes, String code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) return i;
        }
        return 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // itself lives on.
        binding = null;
    }
}
