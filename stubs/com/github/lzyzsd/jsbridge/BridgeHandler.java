/* Stand-in for the bridge library com.github.lzyzsd.jsbridge, which no registry here serves:
   a Java handler for messages that the page sends. */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
