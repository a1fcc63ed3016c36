// Stands in for the JS bridge library's handler of a page's call.
package com.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction callback);
}
