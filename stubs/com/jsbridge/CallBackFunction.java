// Stands in for the JS bridge library's callback that carries an answer.
package com.jsbridge;

public interface CallBackFunction {

    void onCallBack(String result);
}
