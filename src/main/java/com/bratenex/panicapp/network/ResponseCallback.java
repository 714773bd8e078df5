package com.bratenex.panicapp.network;

import com.google.gson.JsonObject;

/**
 * The answer of a request, on the main thread: the body as a JSON object (null when it is none),
 * or the reason the request failed.
 */
public interface ResponseCallback {

    void onSuccess(JsonObject result);

    void onFailure(String error);
}
