// Stands in for the JS bridge library's handler of a page's call.
package com.jsbridge;

public interface b_2 {

    void a(String data, f callback);
}
