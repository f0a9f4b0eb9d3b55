/*
 * Supplies the home screen's greeting text and the stored user from AuthRepository as LiveData.
 */
package com.bridador.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.repository.AuthRepository;

public class HomeViewModel extends ViewModel {

    private final AuthRepository repository;
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final LiveData<UserEntity> user;

    public HomeViewModel(AuthRepository repository) {
        this.repository = repository;
        // The user LiveData is fetched once at construction, so every observer shares this one
        // instance for the view model's life.
        this.user = repository.getUser();
        // Setting the message in the constructor means the first observer receives it immediately.
        message.setValue("Hello BridaDor");
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<UserEntity> getUser() {
        return user;
    }
}
