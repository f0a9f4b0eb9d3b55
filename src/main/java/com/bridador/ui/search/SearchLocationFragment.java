/*
 * Full-screen dialog that searches for a place for whichever target MapViewModel currently holds
 * (origin, destination or neither). Typed text goes to SearchViewModel, and the results it
 * publishes are shown by the adapter. Tapping a result passes it to
 * SearchViewModel.onPlaceSelected and closes the dialog. The "my location" row is shown only when
 * the target is the origin, and it goes straight to MapViewModel instead. Both view models come
 * from the activity scope, so their state outlives the dialog, which is why onDestroyView clears
 * the search.
 */
package com.bridador.ui.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.map.MapViewModel;
import com.bridador.ui.map.PlaceSearchAdapter;

/**
 * Full-screen DialogFragment for searching locations.
 */
public class SearchLocationFragment extends DialogFragment {

    /**
     * These fields are set in onViewCreated, and the listeners registered there read them.
     */
    private MapViewModel     mapViewModel;
    private SearchViewModel  searchViewModel;
    private EditText         etSearchInput;
    private ImageButton      btnClear;
    private PlaceSearchAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called here;
        // together with the MATCH_PARENT layout in onStart it makes the dialog fill the screen.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Activity-scoped, so these are the same instances the map screen uses.
        mapViewModel = new ViewModelProvider(requireActivity(),
                new ViewModelFactory(((MyApplication) requireActivity().getApplication()).appContainer))
                .get(MapViewModel.class);
        searchViewModel = new ViewModelProvider(requireActivity(),
                new ViewModelFactory(((MyApplication) requireActivity().getApplication()).appContainer))
                .get(SearchViewModel.class);

        etSearchInput = view.findViewById(R.id.etSearchInput);
        btnClear      = view.findViewById(R.id.btnClear);
        ImageButton btnBack = view.findViewById(R.id.btnBack);
        RecyclerView rvResults = view.findViewById(R.id.rvResults);

        adapter = new PlaceSearchAdapter();
        rvResults.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvResults.setAdapter(adapter);

        // The hint and the my-location row read the target once, when the dialog opens.
        // setupMyLocation must follow the adapter's creation above.
        setupHint();
        setupMyLocation();
        setupListeners(btnBack);
        observeViewModel();
        
        etSearchInput.requestFocus();
        showKeyboardDelayed();
    }

    private void setupHint() {
        // A null target falls through to the generic hint.
        MapViewModel.SearchTarget target = mapViewModel.currentSearchTarget.getValue();
        if (target == MapViewModel.SearchTarget.ORIGIN) {
            etSearchInput.setHint(R.string.search_hint_origin);
        } else if (target == MapViewModel.SearchTarget.DESTINATION) {
            etSearchInput.setHint(R.string.search_hint_destination);
        } else {
            etSearchInput.setHint(R.string.search_hint);
        }
    }

    private void setupMyLocation() {
        boolean showMyLocation = mapViewModel.currentSearchTarget.getValue() 
                == MapViewModel.SearchTarget.ORIGIN;
        adapter.setShowMyLocation(showMyLocation);
        adapter.setOnMyLocationClickListener(() -> {
            hideKeyboard();
            // This sets the origin directly on MapViewModel without going through SearchViewModel.
            mapViewModel.selectMyLocationAsOrigin();
            dismiss();
        });
    }

    private void setupListeners(ImageButton btnBack) {
        btnBack.setOnClickListener(v -> dismiss());

        btnClear.setOnClickListener(v -> {
            // Setting empty text fires afterTextChanged, which hides this button and empties the
            // results through onSearchQueryChanged.
            etSearchInput.setText("");
            etSearchInput.requestFocus();
        });

        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                btnClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                searchViewModel.onSearchQueryChanged(s.toString());
            }
        });

        adapter.setOnPlaceClickListener(result -> {
            MapViewModel.SearchTarget target = mapViewModel.currentSearchTarget.getValue();
            
            if (target == MapViewModel.SearchTarget.ORIGIN) {
                mapViewModel.getCurrentDestination();
            } else if (target == MapViewModel.SearchTarget.DESTINATION) {
                mapViewModel.getCurrentOrigin();
            }
            
            // The keyboard is hidden before dismiss, while the input still has a window token.
            hideKeyboard();
            searchViewModel.onPlaceSelected(result);
            dismiss();
        });
    }

    private void observeViewModel() {
        // Bound to the view lifecycle, so the adapter stops getting updates once the dialog's view
        // is destroyed.
        searchViewModel.searchResults.observe(getViewLifecycleOwner(), results -> {
            adapter.submitList(results);
        });
    }

    @Override
    public void onStart() {
        // The window size is set here because the dialog window exists by onStart; setLayout
        // replaces the window's default size.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the activity-scoped results would still be there the next time the dialog
        // opens, and a pending debounced search could still run.
        searchViewModel.clearSearch();
    }

    /**
     * Asks the dialog window to show the soft keyboard; it works together with the requestFocus
     * call made just before.
     */
    private void showKeyboardDelayed() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void hideKeyboard() {
        if (etSearchInput != null) {
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
            }
        }
    }
}
