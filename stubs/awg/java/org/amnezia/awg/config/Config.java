/*
 * Stand-in for the tunnel library's Config (org.amnezia.awg), which no registry serves: reads and
 * writes the [Interface] and [Peer] sections of a tunnel config text.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Builder builder = new Builder();
        List<String> section = null;
        String name = null;
        List<String> interfaceLines = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            // Headers must be exactly [Interface] or [Peer] here, while the library matches them
            // ignoring case.
            if (trimmed.startsWith("[")) {
                if ("[Peer]".equals(name)) builder.addPeer(Peer.parse(section));
                name = trimmed;
                section = new ArrayList<>();
                if ("[Interface]".equals(name)) {
                    if (interfaceLines != null) throw new BadConfigException("Two [Interface] sections");
                    interfaceLines = section;
                } else if (!"[Peer]".equals(name)) {
                    throw new BadConfigException("Unknown section " + trimmed);
                }
            } else if (section != null) {
                section.add(line);
            } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                throw new BadConfigException("Line outside a section");
            }
        }
        if ("[Peer]".equals(name)) builder.addPeer(Peer.parse(section));
        if (interfaceLines == null) throw new BadConfigException("Missing [Interface]");
        return builder.setInterface(Interface.parse(interfaceLines)).build();
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static final class Builder {
        private Interface iface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(Interface value) {
            iface = value;
            return this;
        }

        public Builder addPeer(Peer peer) {
            peers.add(peer);
            return this;
        }

        public Builder addPeers(Collection<Peer> values) {
            peers.addAll(values);
            return this;
        }

        public Config build() {
            if (iface == null) throw new IllegalArgumentException("Missing [Interface]");
            return new Config(iface, peers);
        }
    }
}
