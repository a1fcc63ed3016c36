// Stands in for the JsBridge library's callback that carries an answer.
package com.jsbridge;

public interface f {

    void onCallBack(String result);
}
