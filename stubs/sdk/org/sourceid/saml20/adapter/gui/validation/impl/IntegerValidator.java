// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/**
 * Refuses a value that is not a whole number from min to max.
 */
public class IntegerValidator implements FieldValidator {

    private final int min;
    private final int max;

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(String value) {
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) {
                return;
            }
        } catch (NumberFormatException | NullPointerException e) {
            // refused below
        }
        throw new IllegalArgumentException("Not a whole number from " + min + " to " + max + ": " + value);
    }
}
