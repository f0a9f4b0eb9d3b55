/*
 * Holds period statistics for the stats screen and fetches them from RouteHistoryRepository,
 * exposing the stats, a loading flag and an error message as LiveData. loadStats records the
 * requested period before calling the repository, and each callback compares its own period with
 * the latest one, so only the reply for the current choice updates state.
 */
package com.bridador.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.model.route.RouteHistoryStatsDto;
import com.bridador.data.repository.RouteHistoryRepository;

public class DrivingStatsViewModel extends ViewModel {

    private final RouteHistoryRepository repository;

    private final MutableLiveData<RouteHistoryStatsDto> stats = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Matches the fragment's initial "all" request.
     */
    private String currentPeriod = "all";

    public DrivingStatsViewModel(RouteHistoryRepository repository) {
        this.repository = repository;
    }

    public LiveData<RouteHistoryStatsDto> getStats() {
        return stats;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<String> getError() {
        return error;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    /**
     * Uses setValue, so this method and the repository callbacks must run on the main thread.
     * Example: choosing week then month sets currentPeriod to month, so a week reply arriving
     * later fails the check and is ignored, and loading stays true until the month reply.
     */
    public void loadStats(String period) {
        this.currentPeriod = period;
        loading.setValue(true);
        error.setValue(null);

        repository.getStats(period, new RouteHistoryRepository.StatsCallback() {
            @Override
            public void onSuccess(RouteHistoryStatsDto result) {
                // A late reply for a period that is no longer the chosen one is dropped.
                if (!period.equals(currentPeriod)) return;
                loading.setValue(false);
                stats.setValue(result);
            }

            @Override
            public void onError(String message) {
                if (!period.equals(currentPeriod)) return;
                loading.setValue(false);
                error.setValue(message);
            }
        });
    }
}
