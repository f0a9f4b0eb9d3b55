/*
 * Turns typed text into place suggestions with a 300 ms debounce and a run counter. Each query
 * change cancels the pending lookup, raises searchRuns and schedules a new lookup, and the
 * repository callback publishes only if no later change or clear has happened. Results, a busy
 * flag and the chosen place's detail are exposed as LiveData; postValue is used so these can be
 * updated from repository callbacks.
 */
package com.bridador.ui.search;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.model.place.AutocompleteResult;
import com.bridador.data.model.place.PlaceDetail;
import com.bridador.data.repository.PlaceRepository;

import java.util.Collections;
import java.util.List;

/**
 * ViewModel for place search UI.
 */
public class SearchViewModel extends ViewModel {

    private final PlaceRepository placeRepository;
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently scheduled lookup, and is replaced on each change.
     */
    private Runnable pendingSearch;
    /** Counts query changes and clears, so a late reply to an earlier query is dropped. */
    private volatile int searchRuns = 0;
    private static final long DEBOUNCE_MS = 300;

    public final MutableLiveData<List<AutocompleteResult>> searchResults =
            new MutableLiveData<>(Collections.emptyList());
    public final MutableLiveData<Boolean> isSearching =
            new MutableLiveData<>(false);

    public final MutableLiveData<PlaceDetail> selectedPlace = new MutableLiveData<>();

    /**
     * Null until setSearchFocus is called, and passed to the repository as they are.
     */
    private Double focusLat;
    private Double focusLng;

    public SearchViewModel(PlaceRepository placeRepository) {
        this.placeRepository = placeRepository;
    }

    public void setSearchFocus(double lat, double lng) {
        this.focusLat = lat;
        this.focusLng = lng;
    }

    public void onSearchQueryChanged(String query) {
        if (pendingSearch != null) debounceHandler.removeCallbacks(pendingSearch);
        // The number of this run is captured. For example, typing "ab" and then "abc" gives runs 1
        // and 2, so a late reply for run 1 sees searchRuns at 2 and is dropped.
        final int run = ++searchRuns;

        // Fewer than two characters after trimming clears the results at once and sends no
        // request; for example " a " trims to "a".
        if (query == null || query.trim().length() < 2) {
            searchResults.postValue(Collections.emptyList());
            isSearching.postValue(false);
            return;
        }

        isSearching.postValue(true);
        pendingSearch = () ->
            placeRepository.searchPlaces(query.trim(), focusLat, focusLng, results -> {
                if (run != searchRuns) return;
                searchResults.postValue(results);
                isSearching.postValue(false);
            });
        // Runs on the main looper after 300 ms, unless the next change removes it first.
        debounceHandler.postDelayed(pendingSearch, DEBOUNCE_MS);
    }

    /**
     * Called when the user taps a suggestion; fetches full place detail.
     */
    public void onPlaceSelected(AutocompleteResult prediction) {
        // Suggestions are cleared at once and the detail arrives later; an error leaves
        // selectedPlace unchanged.
        searchResults.postValue(Collections.emptyList());
        placeRepository.getPlaceDetail(prediction.getRefId(), new PlaceRepository.PlaceDetailCallback() {
            @Override public void onDetail(PlaceDetail place) {
                selectedPlace.postValue(place);
            }
            @Override public void onError(String msg) { }
        });
    }

    /**
     * Uses setValue, so it must be called on the main thread; resetting to null keeps observers
     * from applying the same place twice.
     */
    public void consumeSelectedPlace() { selectedPlace.setValue(null); }

    public void clearSearch() {
        if (pendingSearch != null) debounceHandler.removeCallbacks(pendingSearch);
        // Raising the counter makes any reply still in flight get dropped.
        searchRuns++;
        searchResults.postValue(Collections.emptyList());
        isSearching.postValue(false);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The handler runs on the main looper and is not tied to this ViewModel, so the pending
        // lookup is removed here so it cannot run after clearing.
        if (pendingSearch != null) debounceHandler.removeCallbacks(pendingSearch);
    }
}
