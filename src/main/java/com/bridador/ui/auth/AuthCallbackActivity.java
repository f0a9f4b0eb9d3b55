/*
 * Handles the login redirect that reopens the app. handleIntent checks the URI and pulls out the
 * code or error query parameter, and exchangeCode asks AuthRepository to finish the login with
 * that code. onCreate and onNewIntent both go through handleIntent, so a redirect that arrives
 * while the activity already exists is handled the same way. The activity sets no content view and
 * finishes on every outcome; it starts MainActivity in a new, cleared task only on success.
 */
package com.bridador.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.auth.UserInfoResponse;
import com.bridador.data.repository.ApiResult;
import com.bridador.data.repository.AuthRepository;
import com.bridador.di.AppContainer;
import com.bridador.ui.main.MainActivity;

/**
 * Receives the login redirect URI, grabs the authorization code
 * and hands it off to AuthRepository to finalize the login.
 */
public class AuthCallbackActivity extends AppCompatActivity {

    private static final String TAG = "AuthCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the redirect just
        // received.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        Uri data = intent.getData();
        // Query is left out so the authorization code never reaches the log
        Log.d(TAG, "AuthCallbackActivity received URI: " + data.buildUpon().clearQuery().build().toString());

        if (!data.toString().startsWith("bridador://login")) {
            finish();
            return;
        }

        String code = data.getQueryParameter("code");
        String error = data.getQueryParameter("error");

        // A code takes priority, so a URI that carries both code and error is still exchanged; a
        // URI with neither just closes the activity.
        if (code != null) {
            exchangeCode(code);
        } else if (error != null) {
            Log.e(TAG, "Auth Error: " + error);
            Toast.makeText(this, getString(R.string.login_failed, error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            finish();
        }
    }

    private void exchangeCode(String code) {
        Toast.makeText(this, R.string.logging_in, Toast.LENGTH_SHORT).show();

        AppContainer appContainer = ((MyApplication) getApplication()).appContainer;
        AuthRepository authRepository = appContainer.authRepository;

        authRepository.finalizeLogin(code, new AuthRepository.ResultCallback<ApiResult<UserInfoResponse>>() {
            @Override
            public void onResult(ApiResult<UserInfoResponse> result) {
                // The result is handled inside runOnUiThread, so the Toast and the activity start
                // run on the main thread whichever thread delivers the result.
                runOnUiThread(() -> {
                    if (result.isSuccess()) {
                        Intent mainIntent = new Intent(AuthCallbackActivity.this, MainActivity.class);
                        // Clearing the task removes this activity and the screens below it, so
                        // Back from MainActivity does not return to them.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        String errorMessage = result.getErrorMessage() != null ? result.getErrorMessage() : getString(R.string.exchange_failed);
                        // The repository's network-failure marker string is replaced with the
                        // localized network error text before it is logged and shown.
                        if ("__network_error__".equals(errorMessage)) errorMessage = getString(R.string.error_network);
                        Log.e(TAG, errorMessage);
                        Toast.makeText(AuthCallbackActivity.this, 
                            errorMessage, 
                            Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });
    }
}
