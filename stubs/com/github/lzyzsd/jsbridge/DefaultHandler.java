/* Stand-in for the bridge library com.github.lzyzsd.jsbridge, which no registry here serves:
   the handler for messages that name no handler. It answers nothing itself; subclasses answer. */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
