/* Stand-in for the bridge library com.github.lzyzsd.jsbridge, which no registry here serves:
   carries an answer back to the side that sent the message. */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
