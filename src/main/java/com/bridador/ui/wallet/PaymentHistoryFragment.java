/*
 * Lists the user's point transactions page by page. The fragment renders the ViewModel's list,
 * loading flag and error messages, and asks for the next page when the list scrolls near its end.
 * The first page is requested at the end of onViewCreated, after every observer is attached.
 */
package com.bridador.ui.wallet;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;

public class PaymentHistoryFragment extends Fragment {

    private PaymentHistoryViewModel viewModel;
    private PaymentHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton buttonBack = view.findViewById(R.id.button_back_payment_history);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_payment_history);
        ProgressBar progressBar = view.findViewById(R.id.progress_payment_history);
        TextView textEmpty = view.findViewById(R.id.text_empty_payment_history);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        // This ViewModel is scoped to the fragment, so loaded pages live as long as the fragment
        // does. MainViewModel comes from the activity and is used only for back navigation.
        viewModel = new ViewModelProvider(this,
                new ViewModelFactory(appContainer)).get(PaymentHistoryViewModel.class);
        MainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        adapter = new PaymentHistoryAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Prefetch rule: when the last visible row is within three of the end and the ViewModel
        // reports more pages, the next page is requested. With 20 rows loaded, reaching position
        // 17 triggers it. onScrolled fires many times during a scroll, and repeated requests are
        // dropped by the ViewModel's isFetching guard.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                if (layoutManager == null) return;
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (lastVisible >= adapter.getItemCount() - 3
                        && Boolean.TRUE.equals(viewModel.getHasNextPage().getValue())) {
                    viewModel.loadNextPage();
                }
            }
        });

        viewModel.getTransactions().observe(getViewLifecycleOwner(), transactions -> {
            // Each emission replaces the whole adapter list. The empty label shows whenever the
            // list has no rows. This includes the initial empty list that is emitted before the
            // first response arrives.
            adapter.setItems(transactions);
            textEmpty.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
        });

        viewModel.getLoading().observe(getViewLifecycleOwner(), isLoading ->
                progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE));

        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            // Null or empty errors are skipped; the ViewModel clears the error to null before each
            // first-page load. The sentinel string is replaced with the localized network message,
            // and any other text is shown as it is.
            if (error == null || error.isEmpty()) return;
            String message = "__network_error__".equals(error) ? getString(R.string.error_network) : error;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        });

        buttonBack.setOnClickListener(v -> mainViewModel.goBack());

        viewModel.loadFirstPage();
    }

}
