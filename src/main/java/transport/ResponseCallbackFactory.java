package transport;

import response.ResponseCallback;

//Makes a callback for each node's answer to a broadcast
public interface ResponseCallbackFactory<T, R> {
    /**
     * broadcast calls this once for each node it sends to.
     */
    ResponseCallback<T, R> create();
}
