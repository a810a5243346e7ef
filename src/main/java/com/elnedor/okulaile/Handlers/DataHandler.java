/*
 * Callback pair for asynchronous results: success carries data, failure a message.
 */
package com.elnedor.okulaile.Handlers;

public interface DataHandler<T> {
    void onSuccess(T data);

    void onFailure(String message);
}
