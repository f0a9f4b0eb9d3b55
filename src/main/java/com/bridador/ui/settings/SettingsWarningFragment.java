/*
 * Shows the vehicle-mode radio group and the warning-distance slider, reading and saving both
 * through SettingsViewModel and pushing the vehicle mode to WarningViewModel as well. Both view
 * models come from the activity-scoped provider, so any other fragment of the same activity that
 * asks for them gets the same instances. The slider is enabled only for a premium user, and a lock
 * layout is shown otherwise. The binding exists only between onCreateView and onDestroyView, and
 * every view access goes through it.
 */
package com.bridador.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.databinding.FragmentSettingsWarningBinding;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.warning.WarningViewModel;

public class SettingsWarningFragment extends Fragment {

    private FragmentSettingsWarningBinding binding;
    private SettingsViewModel settingsViewModel;
    private WarningViewModel warningViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentSettingsWarningBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        AppContainer appContainer = app.appContainer;
        ViewModelFactory factory = new ViewModelFactory(appContainer);

        // Scoping to requireActivity() rather than this makes the view models outlive the
        // fragment's view and be shared with sibling fragments, so a mode change here reaches the
        // same WarningViewModel they use.
        settingsViewModel = new ViewModelProvider(requireActivity(), factory).get(SettingsViewModel.class);
        warningViewModel = new ViewModelProvider(requireActivity(), factory).get(WarningViewModel.class);

        // ── Vehicle mode ─────────────────────────────────────────────
        boolean isMoto = settingsViewModel.isMotorcycleMode();
        // The saved mode is checked before the listener is attached, so this initial check does
        // not trigger a save.
        binding.rgVehicleMode.check(isMoto ? R.id.rb_motorcycle : R.id.rb_car);

        // Each change saves the mode as the string "motorcycle" or "car" and gives
        // WarningViewModel the same choice as a boolean.
        binding.rgVehicleMode.setOnCheckedChangeListener((group, checkedId) -> {
            boolean motorcycle = (checkedId == R.id.rb_motorcycle);
            String mode = motorcycle ? "motorcycle" : "car";
            settingsViewModel.saveVehicleMode(mode);
            warningViewModel.setVehicleMode(motorcycle);
        });

        // ── Premium lock + warning distance ──────────────────────────
        settingsViewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            // A null user counts as non-premium, so the slider is disabled and the lock is shown.
            boolean premium = user != null && user.isPremium();

            binding.sliderWarningDistance.setEnabled(premium);
            binding.layoutPremiumLock.setVisibility(premium ? View.GONE : View.VISIBLE);

            if (user != null) {
                int saved = settingsViewModel.getWarningDistance(user.getId());
                // The saved value is set before the new listener is added, so this programmatic
                // change does not save anything.
                binding.sliderWarningDistance.setValue(saved);
                updateDistanceLabel(saved);

                // The user observer can fire many times, and each pass would otherwise stack one
                // more listener holding an older user; clearing first keeps exactly one.
                binding.sliderWarningDistance.clearOnChangeListeners();
                binding.sliderWarningDistance.addOnChangeListener((slider, value, fromUser) -> {
                    // The slider reports a float that is truncated toward zero, so 150.7 becomes
                    // 150 meters.
                    int meters = (int) value;
                    updateDistanceLabel(meters);
                    // Only drags by the user are saved; programmatic setValue calls only refresh
                    // the label.
                    if (fromUser) {
                        settingsViewModel.saveWarningDistance(user.getId(), meters);
                    }
                });
            }
        });
    }

    private void updateDistanceLabel(int meters) {
        binding.tvDistanceValue.setText(
                getString(R.string.settings_warning_distance_value, meters));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released so the fragment holds no views once they are torn down.
        binding = null;
    }
}
