/*
 * Runs a delete of all stored routes through RouteHistoryRepository and reports it as two LiveData
 * streams: a busy flag, and a one-shot result string that the screen clears after showing it.
 */
package com.bridador.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.repository.RouteHistoryRepository;

public class PrivacyViewModel extends ViewModel {

    private final RouteHistoryRepository repository;

    private final MutableLiveData<Boolean> deleting     = new MutableLiveData<>(false);
    private final MutableLiveData<String>  deleteResult = new MutableLiveData<>();

    public PrivacyViewModel(RouteHistoryRepository repository) {
        this.repository = repository;
    }

    public LiveData<Boolean> getDeleting()     { return deleting; }
    public LiveData<String>  getDeleteResult() { return deleteResult; }

    public void clearDeleteResult() { deleteResult.setValue(null); }

    public void deleteAllRouteHistory() {
        // setValue must run on the main thread. The callbacks below use postValue, so the
        // repository may answer from any thread. Success posts the marker "ok" and failure posts
        // the repository's message.
        deleting.setValue(true);
        repository.deleteAllRoutes(new RouteHistoryRepository.DeleteCallback() {
            @Override
            public void onSuccess() {
                deleting.postValue(false);
                deleteResult.postValue("ok");
            }
            @Override
            public void onError(String message) {
                deleting.postValue(false);
                deleteResult.postValue(message);
            }
        });
    }
}
