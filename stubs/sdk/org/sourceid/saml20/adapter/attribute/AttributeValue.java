// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.attribute;

/**
 * One attribute's value as the host passes it on.
 */
public class AttributeValue {

    private final String value;

    public AttributeValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
