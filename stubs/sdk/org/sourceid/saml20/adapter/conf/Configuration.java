// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.conf;

import java.util.Map;
import java.util.Set;

/**
 * The settings that an administrator saved for the plug-in: a value for each field name, and the
 * attribute names added to the extended contract.
 */
public class Configuration {

    private final Map<String, String> fieldValues;
    private final Set<String> additionalAttrNames;

    public Configuration(Map<String, String> fieldValues, Set<String> additionalAttrNames) {
        this.fieldValues = fieldValues;
        this.additionalAttrNames = additionalAttrNames;
    }

    public String getFieldValue(String name) {
        return fieldValues.get(name);
    }

    /**
     * @throws NumberFormatException when the field holds no whole number
     */
    public int getIntFieldValue(String name) {
        return Integer.parseInt(getFieldValue(name).trim());
    }

    public Set<String> getAdditionalAttrNames() {
        return additionalAttrNames;
    }
}
