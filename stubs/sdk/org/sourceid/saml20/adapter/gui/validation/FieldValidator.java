// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.gui.validation;

/**
 * A check on one settings value, applied by the host when the settings are saved.
 */
public interface FieldValidator {

    /**
     * @throws IllegalArgumentException with the text shown to the administrator when the value is refused
     */
    void validate(String value);
}
