// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk;

import java.util.Set;

/**
 * What a plug-in tells the host about itself: description, version, settings form and the
 * attributes it returns.
 */
public class PluginDescriptor {

    private final String description;
    private final GuiConfigDescriptor guiConfigDescriptor;
    private final String version;
    private Set<String> attributeContractSet;
    private boolean supportsExtendedContract;

    /**
     * @param plugin the plug-in described; the stand-in host already holds it
     */
    public PluginDescriptor(String description, Object plugin, GuiConfigDescriptor guiConfigDescriptor,
            String version) {
        this.description = description;
        this.guiConfigDescriptor = guiConfigDescriptor;
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public GuiConfigDescriptor getGuiConfigDescriptor() {
        return guiConfigDescriptor;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getAttributeContractSet() {
        return attributeContractSet;
    }

    public void setAttributeContractSet(Set<String> attributeContractSet) {
        this.attributeContractSet = attributeContractSet;
    }

    public boolean isSupportsExtendedContract() {
        return supportsExtendedContract;
    }

    public void setSupportsExtendedContract(boolean supportsExtendedContract) {
        this.supportsExtendedContract = supportsExtendedContract;
    }
}
