// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/**
 * A text field of the settings form, with its defaults and the validators that the host applies
 * when an administrator saves the settings.
 */
public class TextFieldDescriptor {

    private final String name;
    private final String description;
    private String defaultValue;
    private String defaultForLegacyConfig;
    private final List<FieldValidator> validators = new ArrayList<>();

    public TextFieldDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * @param masked whether the form hides what is typed; the stand-in host shows no form
     */
    public TextFieldDescriptor(String name, String description, boolean masked) {
        this(name, description);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The value for settings saved before this field existed.
     */
    public String getDefaultForLegacyConfig() {
        return defaultForLegacyConfig;
    }

    public void setDefaultForLegacyConfig(String defaultForLegacyConfig) {
        this.defaultForLegacyConfig = defaultForLegacyConfig;
    }

    public List<FieldValidator> getValidators() {
        return validators;
    }

    public void addValidator(FieldValidator validator) {
        validators.add(validator);
    }
}
