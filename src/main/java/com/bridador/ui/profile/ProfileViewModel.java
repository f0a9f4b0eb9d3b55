/*
 * Holds profile state over an AuthRepository. The user stream is taken once from the repository in
 * the constructor. Balance refresh and display-name update each set a busy flag, call the
 * repository with a callback, then post the flag back to false along with a message for the UI.
 * Messages stay set until the UI calls the matching clear method.
 */
package com.bridador.ui.profile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.repository.AuthRepository;

public class ProfileViewModel extends ViewModel {

    private final AuthRepository repository;
    private final LiveData<UserEntity> user;
    private final MutableLiveData<Boolean> refreshing = new MutableLiveData<>(false);
    private final MutableLiveData<String> refreshMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> updating = new MutableLiveData<>(false);
    private final MutableLiveData<String> updateResult = new MutableLiveData<>();

    public ProfileViewModel(AuthRepository repository) {
        this.repository = repository;
        // Fetched once and kept, so every observer of getUser shares the same LiveData instead of
        // each asking the repository anew.
        this.user = repository.getUser();
    }

    public LiveData<UserEntity> getUser() {
        return user;
    }

    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    public LiveData<String> getRefreshMessage() {
        return refreshMessage;
    }

    public LiveData<Boolean> getUpdating() {
        return updating;
    }

    public LiveData<String> getUpdateResult() {
        return updateResult;
    }

    public void clearUpdateResult() {
        // setValue rather than postValue takes effect at once. It must be called on the main
        // thread, as the fragments do from inside their observers.
        updateResult.setValue(null);
    }

    public void clearRefreshMessage() {
        refreshMessage.setValue(null);
    }

    public void refreshBalance() {
        refreshing.postValue(true);
        repository.refreshUserInfo(result -> {
            // postValue lets the repository callback run on any thread.
            refreshing.postValue(false);
            if (result.isSuccess()) {
                refreshMessage.postValue("Cập nhật thành công");
            } else {
                // The failure text comes from the repository and may be the "__network_error__"
                // marker, which ProfileFragment translates.
                refreshMessage.postValue(result.getErrorMessage());
            }
        });
    }

    public void updateDisplayName(String displayName) {
        updating.postValue(true);
        repository.updateDisplayName(displayName, result -> {
            updating.postValue(false);
            // Both outcomes collapse into one string: "ok" for success, otherwise the repository's
            // error message.
            updateResult.postValue(result.isSuccess() ? "ok" : result.getErrorMessage());
        });
    }

    public void logout() {
        // Only the repository's local logout is called. Nothing here resets the refresh or update
        // LiveData.
        repository.logoutLocal();
    }
}
