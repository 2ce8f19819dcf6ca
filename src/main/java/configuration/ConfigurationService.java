/*
 * Serves fixed integer settings, and only persistence.bucket.count, set to 4, exists; for any
 * other name, unboxing the null that the map returns throws NullPointerException.
 */
package configuration;

import com.google.common.collect.ImmutableMap;

public class ConfigurationService {

    //The settings of a node
    private static final ImmutableMap<String, Integer> PROPERTIES = ImmutableMap.of("persistence.bucket.count", 4);

    public int getIntProperty(final String name) {
        return PROPERTIES.get(name);
    }
}
