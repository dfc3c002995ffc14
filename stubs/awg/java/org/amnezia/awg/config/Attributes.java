/*
 * Part of the stand-in for the tunnel library's config classes (org.amnezia.awg): the ordered
 * "Key = Value" lines of one section, as Interface and Peer read and write them.
 */
package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Attributes {
    final List<String[]> lines = new ArrayList<>();

    /**
     * Any key is kept as written; in the library, parsing an [Interface] or [Peer] section rejects
     * an unknown key with BadConfigException, which no parser here does.
     */
    static Attributes parse(Iterable<? extends CharSequence> source) throws BadConfigException {
        Attributes result = new Attributes();
        for (CharSequence raw : source) {
            String line = raw.toString();
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            line = line.trim();
            if (line.isEmpty()) continue;
            int equals = line.indexOf('=');
            if (equals <= 0) throw new BadConfigException("Malformed line: " + line);
            result.lines.add(new String[] {line.substring(0, equals).trim(), line.substring(equals + 1).trim()});
        }
        return result;
    }

    String get(String key) {
        for (String[] line : lines) if (line[0].toLowerCase(Locale.ROOT).equals(key.toLowerCase(Locale.ROOT))) return line[1];
        return null;
    }

    String require(String key) throws BadConfigException {
        String value = get(key);
        if (value == null || value.isEmpty()) throw new BadConfigException("Missing " + key);
        return value;
    }

    String text() {
        StringBuilder builder = new StringBuilder();
        for (String[] line : lines) builder.append(line[0]).append(" = ").append(line[1]).append('\n');
        return builder.toString();
    }
}
