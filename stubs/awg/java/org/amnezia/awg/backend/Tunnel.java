/*
 * Stand-in for the tunnel library's Tunnel (org.amnezia.awg), which no registry serves: a named
 * tunnel that is told of each change of its state.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
