/*
 * Stand-in for the tunnel library's Interface (org.amnezia.awg): the [Interface] section of a
 * config, which must hold a PrivateKey and an Address.
 */
package org.amnezia.awg.config;

public final class Interface {
    private final Attributes attributes;

    private Interface(Attributes attributes) {
        this.attributes = attributes;
    }

    public static Interface parse(Iterable<? extends CharSequence> lines) throws BadConfigException {
        Attributes attributes = Attributes.parse(lines);
        attributes.require("PrivateKey");
        attributes.require("Address");
        return new Interface(attributes);
    }

    public String toAwgQuickString() {
        return attributes.text();
    }
}
