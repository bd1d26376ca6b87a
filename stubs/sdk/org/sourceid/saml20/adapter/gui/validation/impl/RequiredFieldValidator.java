// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/**
 * Refuses a missing or blank value.
 */
public class RequiredFieldValidator implements FieldValidator {

    @Override
    public void validate(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("A value is required");
        }
    }
}
