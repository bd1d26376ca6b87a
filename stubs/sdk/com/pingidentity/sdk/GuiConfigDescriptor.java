// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;

/**
 * The settings form that the host shows an administrator: plain fields, then advanced ones.
 */
public class GuiConfigDescriptor {

    private String description;
    private final List<TextFieldDescriptor> fields = new ArrayList<>();
    private final List<TextFieldDescriptor> advancedFields = new ArrayList<>();

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void addField(TextFieldDescriptor field) {
        fields.add(field);
    }

    public void addAdvancedField(TextFieldDescriptor field) {
        advancedFields.add(field);
    }

    public List<TextFieldDescriptor> getFields() {
        return fields;
    }

    public List<TextFieldDescriptor> getAdvancedFields() {
        return advancedFields;
    }
}
