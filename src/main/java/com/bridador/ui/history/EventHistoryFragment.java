/*
 * Lists the user's own events page by page, loading the first page when the view is created and
 * asking for the next one as the list is scrolled near its end. A fragment-scoped
 * EventHistoryViewModel owns paging and state, and the fragment observes its events, loading and
 * error LiveData and feeds the event list to an EventHistoryAdapter. Each time the list changes,
 * it also reads the event-notification setting and passes every event with three or more
 * confirmations to NotificationHelper.
 */
package com.bridador.ui.history;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.bridador.data.model.event.EventDto;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;
import com.bridador.util.NotificationHelper;

public class EventHistoryFragment extends Fragment {

    private EventHistoryViewModel viewModel;
    private MainViewModel mainViewModel;
    private EventHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton btnBack = view.findViewById(R.id.button_back_event_history);
        RecyclerView rvEvents = view.findViewById(R.id.recycler_event_history);
        ProgressBar progress = view.findViewById(R.id.progress_event_history);
        TextView tvEmpty = view.findViewById(R.id.text_empty_event_history);

        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        viewModel = new ViewModelProvider(this, new ViewModelFactory(appContainer))
                .get(EventHistoryViewModel.class);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        adapter = new EventHistoryAdapter();
        rvEvents.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvEvents.setAdapter(adapter);

        // Infinite scroll
        rvEvents.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                // Runs on every scroll step: with 20 items, a last visible position of 17 or more
                // asks for the next page. hasNextPage is checked here and again in loadNextPage,
                // and the ViewModel's fetching flag absorbs repeated calls while a page is
                // loading.
                if (lastVisible >= adapter.getItemCount() - 3
                        && Boolean.TRUE.equals(viewModel.getHasNextPage().getValue())) {
                    viewModel.loadNextPage();
                }
            }
        });

        viewModel.getEvents().observe(getViewLifecycleOwner(), events -> {
            adapter.setItems(events);
            // The ViewModel starts with an empty list, so this observer fires at once and the
            // empty text is visible until the first page arrives.
            tvEmpty.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);

            // Check for confirmed events to notify
            SharedPreferences prefs = requireContext().getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
            // A missing key defaults to true, so notifications are on unless the setting has been
            // stored as false.
            boolean notifyEvents = prefs.getBoolean("pref_notif_events", true);
            // Every emission, including each appended page, rescans the whole list, so events
            // already seen are passed to the helper again.
            for (EventDto event : events) {
                if (event.confirmCount >= 3) {
                    NotificationHelper.checkEventConfirmed(requireContext(), event.id, notifyEvents);
                }
            }
        });

        viewModel.getLoading().observe(getViewLifecycleOwner(),
                isLoading -> progress.setVisibility(isLoading ? View.VISIBLE : View.GONE));

        // Null is set at the start of each first-page load and is skipped, and the network marker
        // is swapped for the localized text.
        viewModel.getError().observe(getViewLifecycleOwner(), msg -> {
            if (msg != null && !msg.isEmpty()) {
                String displayMsg = "__network_error__".equals(msg)
                        ? getString(R.string.error_network)
                        : msg;
                Toast.makeText(requireContext(), displayMsg, Toast.LENGTH_SHORT).show();
            }
        });

        btnBack.setOnClickListener(v -> mainViewModel.goBack());
        // Runs on every view creation; the ViewModel ignores it while a fetch is in progress, and
        // otherwise restarts at page 1 and replaces the list.
        viewModel.loadFirstPage();
    }
}
