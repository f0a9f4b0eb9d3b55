/*
 * UI language screen that lists languages in a spinner, preselects the current app locale and
 * applies a new choice app-wide through AppCompatDelegate. Display names and codes come from the
 * same resource arrays as the voice screen and are matched by position. Nothing is written to
 * SharedPreferences here; the selected locale lives only in AppCompat's application locale
 * setting.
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
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;

import com.bridador.R;
import com.bridador.databinding.FragmentSettingsGeneralBinding;

import java.util.Locale;

public class SettingsGeneralFragment extends Fragment {

    private FragmentSettingsGeneralBinding binding;
    private boolean userInteracted = false;  // guard against setSelection triggering callback

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentSettingsGeneralBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] codes        = getResources().getStringArray(R.array.language_codes);
        String[] displayItems = buildDisplayItems();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, displayItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerUiLanguage.setAdapter(adapter);

        // Determine current language — prefer the app locale; fall back to Vietnamese when none is set
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        String currentCode = "vi";
        if (!appLocales.isEmpty()) {
            Locale locale = appLocales.get(0);
            if (locale != null) currentCode = locale.getLanguage();
        }
        binding.spinnerUiLanguage.setSelection(indexOfCode(codes, currentCode));

        binding.spinnerUiLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Skips the first callback, which comes from the initial setSelection above, so
                // opening the screen does not reapply the locale.
                if (!userInteracted) {
                    userInteracted = true;
                    return;
                }
                // Applies the tag to the whole app. AppCompat then recreates running activities so
                // they pick up the new resources.
                AppCompatDelegate.setApplicationLocales(
                        LocaleListCompat.forLanguageTags(codes[position]));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Returns display strings for the spinner.
     * When native name == localized name, shows only the native name.
     * Otherwise shows "Native (Localized)".
     */
    private String[] buildDisplayItems() {
        String[] nativeNames    = getResources().getStringArray(R.array.language_native_names);
        String[] localizedNames = getResources().getStringArray(R.array.language_localized_names);
        String[] items = new String[nativeNames.length];
        for (int i = 0; i < nativeNames.length; i++) {
            // Same labels as the voice screen: names that differ give "Native (Localized)", and
            // equal names show once.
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
        // A null code never matches, because equals is called on the array entry.
        return 0;  // default to first item
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding after the view is gone, as the other settings screens do.
        binding = null;
    }
}
