/*
 * Closed set of login screen states. The private constructor lets only the nested classes extend
 * it, so observers can branch with instanceof over Idle, Loading, Success and Error.
 */
package com.bridador.ui.auth;

public abstract class AuthUiState {

    private AuthUiState() {}

    public static final class Idle extends AuthUiState {
        /**
         * Idle and Loading carry no data, so each is a shared singleton reached through
         * getInstance.
         */
        private static final Idle INSTANCE = new Idle();
        public static Idle getInstance() { return INSTANCE; }
        private Idle() {}
    }

    public static final class Loading extends AuthUiState {
        private static final Loading INSTANCE = new Loading();
        public static Loading getInstance() { return INSTANCE; }
        private Loading() {}
    }

    public static final class Success extends AuthUiState {
        public enum AuthDestination {
            HOME, OTP, LOGIN
        }

        private final AuthDestination destination;
        private final String email;

        /**
         * Without an email argument, the email stays null.
         */
        public Success(AuthDestination destination) {
            this(destination, null);
        }

        public Success(AuthDestination destination, String email) {
            this.destination = destination;
            this.email = email;
        }

        public AuthDestination getDestination() {
            return destination;
        }

        public String getEmail() {
            return email;
        }
    }

    public static final class Error extends AuthUiState {
        private final String message;
        private final int httpCode;

        public Error(String message, int httpCode) {
            this.message = message;
            this.httpCode = httpCode;
        }

        public String getMessage() { return message; }
        public int getHttpCode() { return httpCode; }
        /**
         * HTTP 403 is treated as an account that is not yet verified; errors built on the device
         * use code 0 and never match.
         */
        public boolean isUnverifiedAccount() { return httpCode == 403; }
    }
}
