/*
 * Stand-in for the tunnel library's GoBackend (org.amnezia.awg), which no registry serves. It is a
 * plain stand-in of the device's tunnel: it keeps each tunnel's state and config and tells the
 * tunnel of each change. VpnService is the service the system binds for the tunnel; its static
 * prepare is android.net.VpnService's.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import org.amnezia.awg.config.Config;

public final class GoBackend {
    private final Map<String, Tunnel.State> states = new HashMap<>();
    private final Map<String, Config> configs = new HashMap<>();

    public GoBackend(Context context) {
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        Tunnel.State next;
        synchronized (this) {
            Tunnel.State current = states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
            if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
            if (state == Tunnel.State.UP && config == null) config = configs.get(tunnel.getName());
            if (state == Tunnel.State.UP && config == null) throw new IllegalArgumentException("No config for " + tunnel.getName());
            if (state == current && (state == Tunnel.State.DOWN || config == configs.get(tunnel.getName()))) return current;
            states.put(tunnel.getName(), state);
            if (state == Tunnel.State.UP) configs.put(tunnel.getName(), config);
            next = state;
        }
        tunnel.onStateChange(next);
        return next;
    }

    public static class VpnService extends android.net.VpnService {
    }
}
