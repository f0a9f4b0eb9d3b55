/*
 * Holds the route-history list for the history screen and fetches it page by page from
 * RouteHistoryRepository, exposing the list, loading flag, error text, has-next flag and deleted
 * id as LiveData. loadFirstPage replaces the list, loadNextPage appends rows not already present,
 * and deleteRoute removes a row locally once the repository reports success. One isFetching flag
 * keeps the two load methods from overlapping. The callbacks call setValue, which LiveData only
 * allows on the main thread.
 */
package com.bridador.ui.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.data.repository.RouteHistoryRepository;

import java.util.ArrayList;
import java.util.List;

public class RouteHistoryViewModel extends ViewModel {

    private static final int PAGE_SIZE = 20;

    private final RouteHistoryRepository repository;

    /**
     * Starts as an empty list and is never set to null here, so the fragment can call isEmpty
     * directly.
     */
    private final MutableLiveData<List<RouteHistoryDto>> routes = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Starts false, so no paging happens until the first page reports otherwise.
     */
    private final MutableLiveData<Boolean> hasNextPage = new MutableLiveData<>(false);
    /** Emits the ID of a just-deleted route so the Fragment can show a Toast. */
    private final MutableLiveData<Integer> deletedId = new MutableLiveData<>();

    private int currentPage = 1;
    /**
     * Set before each load request and cleared in every load callback; while true, both load
     * methods return at once.
     */
    private boolean isFetching = false;

    public RouteHistoryViewModel(RouteHistoryRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<RouteHistoryDto>> getRoutes() { return routes; }
    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<String> getError() { return error; }
    public LiveData<Boolean> getHasNextPage() { return hasNextPage; }
    public LiveData<Integer> getDeletedId() { return deletedId; }

    /** Reset and load page 1. Resets any previous pagination state. */
    public void loadFirstPage() {
        if (isFetching) return;
        currentPage = 1;
        isFetching = true;
        loading.setValue(true);
        // Clears any earlier message, so the fragment's observer sees null, which it ignores.
        error.setValue(null);

        repository.getHistory(currentPage, PAGE_SIZE, new RouteHistoryRepository.HistoryCallback() {
            @Override
            public void onSuccess(PaginatedResponse<RouteHistoryDto> result) {
                isFetching = false;
                loading.setValue(false);
                // A null page body counts as an empty list and shows the empty text; on error the
                // old list is left as it was.
                List<RouteHistoryDto> items = result.items != null ? result.items : new ArrayList<>();
                routes.setValue(items);
                hasNextPage.setValue(result.hasNextPage);
            }

            @Override
            public void onError(String errorMessage) {
                isFetching = false;
                loading.setValue(false);
                error.setValue(errorMessage);
            }
        });
    }

    /** Load the next page and append to the existing list. */
    public void loadNextPage() {
        // Only an explicit false blocks here, since the fragment checks for true before calling.
        // The loading flag is not touched, so the spinner shows only for the first page.
        if (isFetching || Boolean.FALSE.equals(hasNextPage.getValue())) return;
        // The page holding the row after the last one shown. A delete moves the server's rows up
        // one, so the page before is asked again and the rows already shown are skipped below.
        currentPage = (routes.getValue() != null ? routes.getValue().size() : 0) / PAGE_SIZE + 1;
        isFetching = true;

        repository.getHistory(currentPage, PAGE_SIZE, new RouteHistoryRepository.HistoryCallback() {
            @Override
            public void onSuccess(PaginatedResponse<RouteHistoryDto> result) {
                isFetching = false;
                List<RouteHistoryDto> current = routes.getValue();
                List<RouteHistoryDto> merged = new ArrayList<>(current != null ? current : new ArrayList<>());
                if (result.items != null) {
                    // Rows are matched by id, so re-fetched ones are dropped. Example: with 40
                    // rows shown and one of the first 20 deleted, 39 remain, 39 / 20 + 1 = 2, and
                    // page 2 now holds old rows 22 to 41; 22 to 40 are already shown, so only 41
                    // is appended.
                    for (RouteHistoryDto r : result.items) if (merged.stream().noneMatch(m -> m.id == r.id)) merged.add(r);
                }
                routes.setValue(merged);
                hasNextPage.setValue(result.hasNextPage);
            }

            @Override
            public void onError(String errorMessage) {
                isFetching = false;
                currentPage--; // allow retry
                error.setValue(errorMessage);
            }
        });
    }

    /**
     * Not guarded by isFetching. On success every row with that id is left out of a fresh copy of
     * the list, and then the id is emitted; on failure only the error text is set and the list is
     * kept.
     */
    public void deleteRoute(int id) {
        repository.deleteRoute(id, new RouteHistoryRepository.DeleteCallback() {
            @Override
            public void onSuccess() {
                // Remove locally
                List<RouteHistoryDto> current = routes.getValue();
                if (current != null) {
                    List<RouteHistoryDto> updated = new ArrayList<>();
                    for (RouteHistoryDto r : current) {
                        if (r.id != id) updated.add(r);
                    }
                    routes.setValue(updated);
                }
                // Signal the deletion so the Fragment can show a Toast
                deletedId.setValue(id);
            }

            @Override
            public void onError(String errorMessage) {
                error.setValue(errorMessage);
            }
        });
    }
}
