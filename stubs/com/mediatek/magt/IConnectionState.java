/*
 * Stand-in for the MAGT platform's connection callback, which only a MAGT device has.
 */
package com.mediatek.magt;

public interface IConnectionState {
    void OnConnected();

    void OnDisconnected();
}
