// Stand-in for the FBReader engine's ViewOptions: the color profile option, whose value every ViewOptions instance shares (in memory).
package org.geometerplus.fbreader.fbreader.options;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViewOptions {
    public final StringOption ColorProfileName = new StringOption("ColorProfileName", "defaultLight");

    /**
     * A named string setting. Values are kept by name, so every instance with the same name reads
     * what any of them set.
     */
    public static final class StringOption {
        private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

        private final String name;
        private final String defaultValue;

        StringOption(String name, String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            String value = VALUES.get(name);
            return value != null ? value : defaultValue;
        }

        public void setValue(String value) {
            if (value == null) {
                VALUES.remove(name);
            } else {
                VALUES.put(name, value);
            }
        }
    }
}
