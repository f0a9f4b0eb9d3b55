/*
 * Shows a QR image for topping up and a back button. The image link comes from the user held by
 * ProfileViewModel. The back button asks the activity-scoped MainViewModel to go back.
 * onCreateView only inflates the layout. onViewCreated then wires the observer and the listener to
 * the view lifecycle, so they stop when the view is destroyed.
 */
package com.bridador.ui.topup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;
import com.bridador.ui.profile.ProfileViewModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class TopUpFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialButton buttonBack = view.findViewById(R.id.button_back_topup);
        ImageView imageQrCode = view.findViewById(R.id.image_qr_code);
        ProgressBar progressQr = view.findViewById(R.id.progress_qr);

        // ProfileViewModel needs the factory built from the application's AppContainer.
        // MainViewModel uses the default provider scoped to the activity, so every fragment in
        // that activity shares one instance.
        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        ProfileViewModel profileVm = new ViewModelProvider(
                this, new ViewModelFactory(appContainer)).get(ProfileViewModel.class);
        MainViewModel mainVm = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        profileVm.getUser().observe(getViewLifecycleOwner(), user -> {
            // A null user, a null link or an empty link leaves the image and the spinner
            // untouched. Each later emission with a non-empty link starts a new load.
            if (user == null || user.getQrPaymentLink() == null || user.getQrPaymentLink().isEmpty()) return;
            progressQr.setVisibility(View.VISIBLE);
            // Both Picasso callbacks hide the spinner, so it disappears whether or not the load
            // succeeds. No placeholder or error image is set here.
            Picasso.get().load(user.getQrPaymentLink()).into(imageQrCode, new Callback() {
                @Override public void onSuccess() { progressQr.setVisibility(View.GONE); }
                @Override public void onError(Exception e) { progressQr.setVisibility(View.GONE); }
            });
        });

        buttonBack.setOnClickListener(v -> mainVm.goBack());
    }

}
