/*
 * Stand-in for com.wireguard.android.backend.Tunnel: what the backend tells of a tunnel's state.
 */
package com.wireguard.android.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
