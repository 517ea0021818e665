// Stand-in for the VPN core library (libbox), not served here: the core's listener for default-interface changes.
package com.vlvpnio.core.libbox;

public interface InterfaceUpdateListener {
}
