// Stand-in for the VPN core library (libbox), not served here: the core's side of one DNS query.
// It records what the transport tells it and runs the cancel callback it was given; it answers nothing by itself.
package com.vlvpnio.core.libbox;

public class ExchangeContext {
    public String answer;
    public byte[] rawAnswer;
    public Integer errorCode;
    private Runnable cancel;

    public void success(String result) {
        answer = result;
    }

    public void rawSuccess(byte[] result) {
        rawAnswer = result;
    }

    public void errorCode(int code) {
        errorCode = code;
    }

    public void onCancel(Runnable callback) {
        cancel = callback;
    }

    // The core gives up on the query (its context is done).
    public void cancel() {
        cancel.run();
    }
}
