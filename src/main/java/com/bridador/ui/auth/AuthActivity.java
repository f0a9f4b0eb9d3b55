package com.bridador.ui.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bridador.R;

/**
 * Launcher activity. Its layout hosts the nav_auth graph, which starts at the splash screen and
 * moves on to login when there is no usable session; the splash itself starts MainActivity
 * otherwise.
 */
public class AuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The NavHostFragment in this layout restores its own back stack after recreation.
        setContentView(R.layout.activity_auth);
    }
}
