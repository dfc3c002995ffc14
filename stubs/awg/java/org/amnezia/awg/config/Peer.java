/*
 * Stand-in for the tunnel library's Peer (org.amnezia.awg): a [Peer] section, which must hold a
 * PublicKey; its AllowedIPs print like 0.0.0.0/0.
 */
package org.amnezia.awg.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Peer {
    private final Attributes attributes;

    private Peer(Attributes attributes) {
        this.attributes = attributes;
    }

    public static Peer parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        Attributes attributes = Attributes.parse(lines);
        attributes.require("PublicKey");
        return new Peer(attributes);
    }

    public Set<String> getAllowedIps() {
        Set<String> result = new LinkedHashSet<>();
        String value = attributes.get("AllowedIPs");
        if (value != null) for (String item : value.split(",")) if (!item.trim().isEmpty()) result.add(item.trim());
        return Collections.unmodifiableSet(result);
    }
}
