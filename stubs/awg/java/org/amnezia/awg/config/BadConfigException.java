/*
 * Stand-in for the tunnel library's BadConfigException (org.amnezia.awg): a config text that
 * cannot be read.
 */
package org.amnezia.awg.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
