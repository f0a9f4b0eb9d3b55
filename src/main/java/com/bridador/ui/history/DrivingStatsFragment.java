/*
 * Displays trip totals for a chosen period, letting a chip group pick week, month or all, and asks
 * a fragment-scoped DrivingStatsViewModel to load them. The fragment only observes the loading,
 * stats and error LiveData and renders them, so every network step lives in the ViewModel.
 * Observers use the view lifecycle owner, which removes them when the view is destroyed while the
 * ViewModel keeps its data. An initial "all" load runs each time the view is created.
 */
package com.bridador.ui.history;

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
import com.google.android.material.chip.ChipGroup;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;

public class DrivingStatsFragment extends Fragment {

    private DrivingStatsViewModel viewModel;
    private MainViewModel mainViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_driving_stats, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton btnBack = view.findViewById(R.id.button_back_driving_stats);
        ChipGroup chipGroup = view.findViewById(R.id.chip_group_period);
        ProgressBar progress = view.findViewById(R.id.progress_driving_stats);

        TextView textTotalTrips = view.findViewById(R.id.text_total_trips);
        TextView textCompletedTrips = view.findViewById(R.id.text_completed_trips);
        TextView textTotalDistance = view.findViewById(R.id.text_total_distance);
        TextView textTotalDuration = view.findViewById(R.id.text_total_duration);
        TextView textAvgDistance = view.findViewById(R.id.text_avg_distance);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        // Scoped to this fragment and built by ViewModelFactory with the container's dependencies,
        // so it outlives view recreation but not the fragment itself.
        viewModel = new ViewModelProvider(this, new ViewModelFactory(appContainer))
                .get(DrivingStatsViewModel.class);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        viewModel.getLoading().observe(getViewLifecycleOwner(),
                isLoading -> progress.setVisibility(isLoading ? View.VISIBLE : View.GONE));

        viewModel.getStats().observe(getViewLifecycleOwner(), stats -> {
            // Stats is null until the first reply arrives, and the fields keep their layout text
            // until then.
            if (stats == null) return;

            textTotalTrips.setText(String.valueOf(stats.totalTrips));
            textCompletedTrips.setText(String.valueOf(stats.completedTrips));
            textTotalDistance.setText(getString(R.string.format_distance_km, stats.totalDistanceKm));
            textAvgDistance.setText(getString(R.string.format_distance_km, stats.averageDistanceKm));

            // Splits total minutes for display: 135 gives 2 hours and 15 minutes and the
            // hours-and-minutes format, while 45 gives 0 hours, so only the minutes format is
            // used.
            int hours = (int) (stats.totalDurationMinutes / 60);
            int minutes = (int) (stats.totalDurationMinutes % 60);
            if (hours > 0) {
                textTotalDuration.setText(getString(R.string.format_duration_hours_minutes, hours, minutes));
            } else {
                textTotalDuration.setText(getString(R.string.format_duration_minutes, minutes));
            }
        });

        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            // Null clears the last error; the network marker becomes the localized message.
            if (error == null || error.isEmpty()) return;
            Toast.makeText(requireContext(), "__network_error__".equals(error)
                    ? getString(R.string.error_network) : error, Toast.LENGTH_SHORT).show();
        });

        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // The list is empty when every chip ends up unchecked, and no load is started then.
            if (checkedIds.isEmpty()) return;
            // Only the first checked id is read, so the group acts as single-choice here, and any
            // chip other than week or month maps to "all".
            int checkedId = checkedIds.get(0);
            String period;
            if (checkedId == R.id.chip_week) {
                period = "week";
            } else if (checkedId == R.id.chip_month) {
                period = "month";
            } else {
                period = "all";
            }
            // Each change starts a new request, and the ViewModel drops replies for a period that
            // is no longer the current one.
            viewModel.loadStats(period);
        });

        btnBack.setOnClickListener(v -> mainViewModel.goBack());

        // Load initial data
        viewModel.loadStats("all");
    }
}
