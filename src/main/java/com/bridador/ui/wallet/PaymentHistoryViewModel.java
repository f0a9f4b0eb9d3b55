/*
 * Holds paginated point-transaction history fetched through Retrofit. It exposes the list, a
 * loading flag, an error message and whether more pages exist, each as LiveData. loadFirstPage
 * replaces the list with page 1, and loadNextPage appends the following page. Both share
 * currentPage and isFetching, so only one request runs at a time. A failed next-page request rolls
 * the page number back so the same page can be tried again.
 */
package com.bridador.ui.wallet;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.api.BridaDorApi;
import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.wallet.PointTransactionDto;
import com.bridador.util.NetworkErrorHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentHistoryViewModel extends ViewModel {

    private static final int PAGE_SIZE = 20;

    private final BridaDorApi api;
    private final MutableLiveData<List<PointTransactionDto>> transactions =
            new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Starts false, so next-page loads are refused until a first page reports that more data
     * exists.
     */
    private final MutableLiveData<Boolean> hasNextPage = new MutableLiveData<>(false);

    private int currentPage = 1;
    /**
     * Set before each enqueue and cleared in every callback. Retrofit on Android delivers
     * callbacks on the main thread, which is why setValue can be used inside them.
     */
    private boolean isFetching = false;

    public PaymentHistoryViewModel(BridaDorApi api) {
        this.api = api;
    }

    public LiveData<List<PointTransactionDto>> getTransactions() { return transactions; }
    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<String> getError() { return error; }
    public LiveData<Boolean> getHasNextPage() { return hasNextPage; }

    public void loadFirstPage() {
        // A request already in flight blocks this call, including a next-page fetch. A refresh
        // made during paging is dropped, not queued.
        if (isFetching) return;
        currentPage = 1;
        isFetching = true;
        loading.setValue(true);
        error.setValue(null);
        api.getTransactionHistory(currentPage, PAGE_SIZE).enqueue(new Callback<PaginatedResponse<PointTransactionDto>>() {
            @Override
            public void onResponse(Call<PaginatedResponse<PointTransactionDto>> call,
                                   Response<PaginatedResponse<PointTransactionDto>> response) {
                isFetching = false;
                loading.setValue(false);
                if (response.isSuccessful() && response.body() != null) {
                    // A null items field becomes an empty list, so a successful response never
                    // emits null.
                    transactions.setValue(response.body().items != null
                            ? response.body().items : new ArrayList<>());
                    hasNextPage.setValue(response.body().hasNextPage);
                } else {
                    // On a failed response the existing list and hasNextPage are kept; only the
                    // error changes.
                    error.setValue("Server error: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<PaginatedResponse<PointTransactionDto>> call, Throwable t) {
                isFetching = false;
                loading.setValue(false);
                error.setValue(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    public void loadNextPage() {
        // Only an explicit false stops the load here.
        if (isFetching || Boolean.FALSE.equals(hasNextPage.getValue())) return;
        // Next-page loads leave the loading flag alone, so only the first page shows the spinner.
        isFetching = true;
        // The page number advances before the request, and both failure paths step it back. After
        // a failed page 3 request, currentPage is 2 again and the next scroll retries page 3.
        currentPage++;
        api.getTransactionHistory(currentPage, PAGE_SIZE).enqueue(new Callback<PaginatedResponse<PointTransactionDto>>() {
            @Override
            public void onResponse(Call<PaginatedResponse<PointTransactionDto>> call,
                                   Response<PaginatedResponse<PointTransactionDto>> response) {
                isFetching = false;
                if (response.isSuccessful() && response.body() != null) {
                    // The current rows are copied into a new list before appending, so observers
                    // receive a fresh list object instead of the same list mutated.
                    List<PointTransactionDto> current = new ArrayList<>(
                            transactions.getValue() == null ? new ArrayList<>() : transactions.getValue());
                    if (response.body().items != null) current.addAll(response.body().items);
                    transactions.setValue(current);
                    hasNextPage.setValue(response.body().hasNextPage);
                } else {
                    currentPage--;
                    error.setValue("Server error: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<PaginatedResponse<PointTransactionDto>> call, Throwable t) {
                isFetching = false;
                currentPage--;
                error.setValue(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

}
