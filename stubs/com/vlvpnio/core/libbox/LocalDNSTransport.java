// Stand-in for the VPN core library (libbox), not served here: the DNS transport that the core calls.
package com.vlvpnio.core.libbox;

public interface LocalDNSTransport {
    // A thrown exception reaches the core as the call's error.
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;

    boolean raw();
}
