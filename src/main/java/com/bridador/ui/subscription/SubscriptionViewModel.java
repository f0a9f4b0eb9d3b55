/*
 * Holds the subscription screen's state as LiveData and runs plan loading and purchases through
 * SubscriptionRepository. The user comes from AuthRepository, and after a successful purchase it
 * refreshes the user info. Every update uses postValue, so repository callbacks may run on any
 * thread. The insufficientBalance flag is a one-shot signal that the screen clears through
 * onInsufficientBalanceHandled.
 */
package com.bridador.ui.subscription;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.model.subscription.PlanDto;
import com.bridador.data.repository.AuthRepository;
import com.bridador.data.repository.SubscriptionRepository;

import java.util.List;

public class SubscriptionViewModel extends ViewModel {

    private final SubscriptionRepository subscriptionRepository;
    private final AuthRepository authRepository;

    /**
     * This is AuthRepository's user LiveData; buyPlan reads its current value directly, so the
     * user must already be loaded for a purchase.
     */
    private final LiveData<UserEntity> user;
    private final MutableLiveData<List<PlanDto>> plans = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<Boolean> insufficientBalance = new MutableLiveData<>(false);

    public SubscriptionViewModel(SubscriptionRepository subscriptionRepository, AuthRepository authRepository) {
        this.subscriptionRepository = subscriptionRepository;
        this.authRepository = authRepository;
        this.user = authRepository.getUser();
    }

    public LiveData<UserEntity> getUser() { return user; }
    public LiveData<List<PlanDto>> getPlans() { return plans; }
    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<String> getMessage() { return message; }
    public LiveData<Boolean> getInsufficientBalance() { return insufficientBalance; }

    /**
     * Sets loading before the request and clears it in the callback on both success and failure.
     */
    public void loadPlans() {
        loading.postValue(true);
        subscriptionRepository.getPlans(result -> {
            loading.postValue(false);
            if (result.isSuccess()) {
                plans.postValue(result.getData());
            } else {
                message.postValue(result.getErrorMessage());
            }
        });
    }

    public void buyPlan(int planId, double priceInPoints) {
        UserEntity currentUser = user.getValue();
        if (currentUser == null) {
            message.postValue("User not loaded");
            return;
        }

        // The balance is checked locally before any request; with a balance of 40 and a price of
        // 50, the flag is set and nothing is sent.
        if (currentUser.getPointBalance() < priceInPoints) {
            insufficientBalance.postValue(true);
            return;
        }

        loading.postValue(true);
        subscriptionRepository.buyPlan(planId, result -> {
            loading.postValue(false);
            if (result.isSuccess()) {
                // On success the data is a message that is shown as is.
                message.postValue(result.getData());
                // Refreshing the user info updates the balance through the user LiveData; the
                // refresh result is ignored.
                authRepository.refreshUserInfo(r -> {});
            } else {
                message.postValue(result.getErrorMessage());
            }
        });
    }

    public void onInsufficientBalanceHandled() {
        insufficientBalance.postValue(false);
    }
}
