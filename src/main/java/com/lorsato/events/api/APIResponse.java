/*
 * Receives the result of an asynchronous API call: either the typed response or the exception that
 * ended it.
 */
package com.lorsato.events.api;

public interface APIResponse<T> {
    public void onSuccess(T response);
    public void onError(Exception e);
}
