package com.bridador.data.repository;

/**
 * Outcome of a repository call: either data or an error message with a status code. Code 0 marks
 * a failure that has no HTTP status (network, missing verifier, ...).
 */
public class ApiResult<T> {

    private final boolean success;
    private final T data;
    private final String errorMessage;
    private final int code;

    private ApiResult(boolean success, T data, String errorMessage, int code) {
        this.success = success;
        this.data = data;
        this.errorMessage = errorMessage;
        this.code = code;
    }

    /** data may be null, e.g. for a call whose result carries nothing. */
    public static <T> ApiResult<T> success(T data) {
        return new ApiResult<>(true, data, null, 0);
    }

    public static <T> ApiResult<T> error(String message, int code) {
        return new ApiResult<>(false, null, message, code);
    }

    public boolean isSuccess() {
        return success;
    }

    /** Null for an error result. */
    public T getData() {
        return data;
    }

    /** Null for a success result. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** HTTP status of the failure, or 0 when there was none. */
    public int getCode() {
        return code;
    }
}
