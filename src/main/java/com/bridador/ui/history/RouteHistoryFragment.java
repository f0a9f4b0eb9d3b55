/*
 * Shows the user's past routes as a paged list in the main screen's overlay area, and lets each
 * route be replayed on the map or deleted after confirmation. A fragment-scoped
 * RouteHistoryViewModel holds the list, loading flag, error text and paging state, while the
 * Activity-scoped MainViewModel decides which overlay is visible. Scrolling near the end asks the
 * view model for the next page. Observers on its LiveData redraw the list, spinner and empty text,
 * and show toasts. The first page is requested only after all observers are attached.
 */
package com.bridador.ui.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;
import com.bridador.ui.map.MapViewModel;

/** Route History screen — uses the Activity-scoped MapViewModel for replay. */
public class RouteHistoryFragment extends Fragment {

    private RouteHistoryViewModel viewModel;
    private MainViewModel mainViewModel;
    private MapViewModel mapViewModel;
    private RouteHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton buttonBack = view.findViewById(R.id.button_back_route_history);
        RecyclerView recycler = view.findViewById(R.id.recycler_route_history);
        ProgressBar progress = view.findViewById(R.id.progress_route_history);
        TextView textEmpty = view.findViewById(R.id.text_empty_route_history);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;

        // Scoped to this fragment, so the list and paging state are dropped when the overlay
        // fragment is removed; the two view models below are scoped to the Activity and shared
        // with MainActivity.
        viewModel = new ViewModelProvider(this, new ViewModelFactory(appContainer))
                .get(RouteHistoryViewModel.class);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        mapViewModel = new ViewModelProvider(requireActivity(), new ViewModelFactory(appContainer))
                .get(MapViewModel.class);

        adapter = new RouteHistoryAdapter(new RouteHistoryAdapter.OnItemClickListener() {
            @Override
            public void onNavigateAgain(RouteHistoryDto item) {
                // Close overlay, then trigger replay
                mainViewModel.clearOverlay();
                // The replay request goes through the Activity-scoped map view model, which
                // outlives this fragment once the overlay is gone; clearOverlay also empties the
                // overlay stack, so back does not reopen this list afterwards.
                mapViewModel.replayHistoryRoute.setValue(item);
            }

            @Override
            public void onDelete(RouteHistoryDto item) {
                // Deletion waits for the OK button; cancel passes a null listener, which just
                // dismisses the dialog. The row leaves the list only when the view model's
                // repository call reports success.
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.delete_route_title)
                        .setMessage(R.string.delete_route_confirm)
                        .setPositiveButton(android.R.string.ok,
                                (d, w) -> viewModel.deleteRoute(item.id))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        // Pagination — trigger loadNextPage when near bottom
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                int total = adapter.getItemCount();
                // Fires within three rows of the end: with 20 rows, showing index 17 meets 17 >=
                // 20 - 3. onScrolled runs many times per scroll, so repeated calls are expected
                // and the view model's in-flight flag drops the extras; a null or false
                // hasNextPage stops them here.
                if (lastVisible >= total - 3
                        && Boolean.TRUE.equals(viewModel.getHasNextPage().getValue())) {
                    viewModel.loadNextPage();
                }
            }
        });

        // Observers
        viewModel.getRoutes().observe(getViewLifecycleOwner(), items -> {
            // Each new page or delete replaces the whole list, and the empty text follows the same
            // emission, so it appears after the last route is deleted.
            adapter.setItems(items);
            textEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });

        viewModel.getLoading().observe(getViewLifecycleOwner(),
                loading -> progress.setVisibility(loading ? View.VISIBLE : View.GONE));

        viewModel.getError().observe(getViewLifecycleOwner(), error -> {
            // The view model posts null when a first-page load starts, and that null is skipped
            // here. The marker string is swapped for a localized network message; any other text
            // is shown as received.
            if (error != null && !error.isEmpty()) {
                String msg = "__network_error__".equals(error)
                        ? getString(R.string.error_network) : error;
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });

        // Only a non-null id shows the toast; the LiveData starts without a value.
        viewModel.getDeletedId().observe(getViewLifecycleOwner(), id -> {
            if (id != null) {
                Toast.makeText(requireContext(), R.string.route_deleted, Toast.LENGTH_SHORT).show();
            }
        });

        buttonBack.setOnClickListener(v -> mainViewModel.goBack());

        // Called after every observer is attached, so the loading and result emissions reach the
        // views; a view recreated while a fetch is still running gets no second request because of
        // the in-flight guard.
        viewModel.loadFirstPage();
    }
}
