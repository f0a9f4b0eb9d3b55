/*
 * Pages through the user's events from EventRepository in pages of 20, keeping the accumulated
 * list, a loading flag, an error message and a has-next-page flag in LiveData. loadFirstPage
 * restarts at page 1 and replaces the list, while loadNextPage asks for the following page and
 * appends it. One isFetching flag is shared by both, so only one request runs at a time, and calls
 * made in the meantime return without effect.
 */
package com.bridador.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.event.EventDto;
import com.bridador.data.repository.EventRepository;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryViewModel extends ViewModel {

    private static final int PAGE_SIZE = 20;

    private final EventRepository eventRepository;

    private final MutableLiveData<List<EventDto>> events = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Starts false, so no next-page request can start until a first page has replied with true.
     */
    private final MutableLiveData<Boolean> hasNextPage = new MutableLiveData<>(false);

    /**
     * Pages are numbered from 1, and this holds the last page requested.
     */
    private int currentPage = 1;
    private boolean isFetching = false;

    public EventHistoryViewModel(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    public LiveData<List<EventDto>> getEvents() {
        return events;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public LiveData<String> getError() {
        return error;
    }

    public LiveData<Boolean> getHasNextPage() {
        return hasNextPage;
    }

    public void loadFirstPage() {
        if (isFetching) return;
        currentPage = 1;
        isFetching = true;
        // Only the first page toggles loading, so the progress view is not shown while later pages
        // are appended.
        loading.setValue(true);
        error.setValue(null);

        eventRepository.getMyEvents(currentPage, PAGE_SIZE,
                new EventRepository.MyEventsCallback() {
                    @Override
                    public void onSuccess(PaginatedResponse<EventDto> response) {
                        isFetching = false;
                        loading.setValue(false);
                        // A null item list counts as an empty page.
                        events.setValue(response.items != null ? response.items : new ArrayList<>());
                        hasNextPage.setValue(response.hasNextPage);
                    }

                    @Override
                    public void onError(String message) {
                        isFetching = false;
                        loading.setValue(false);
                        error.setValue(message);
                    }
                });
    }

    public void loadNextPage() {
        // Also returns while hasNextPage is false; the fragment checks the same flag before
        // calling.
        if (isFetching || Boolean.FALSE.equals(hasNextPage.getValue())) return;
        currentPage++;
        isFetching = true;

        eventRepository.getMyEvents(currentPage, PAGE_SIZE,
                new EventRepository.MyEventsCallback() {
                    @Override
                    public void onSuccess(PaginatedResponse<EventDto> response) {
                        isFetching = false;
                        // Builds a new list from the current items plus the new page, so observers
                        // receive a fresh list object rather than the same one mutated.
                        List<EventDto> combined = new ArrayList<>(
                                events.getValue() != null ? events.getValue() : new ArrayList<>());
                        if (response.items != null) {
                            combined.addAll(response.items);
                        }
                        events.setValue(combined);
                        hasNextPage.setValue(response.hasNextPage);
                    }

                    @Override
                    public void onError(String message) {
                        isFetching = false;
                        // Rolls the counter back so the next call asks for the same page again: a
                        // failed page 3 returns currentPage to 2, and the next scroll requests
                        // page 3 once more.
                        currentPage--;
                        error.setValue(message);
                    }
                });
    }
}
