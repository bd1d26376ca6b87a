// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.adapter.gui.validation.impl;

import java.net.URI;
import java.net.URISyntaxException;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/**
 * Refuses a value that is not an absolute http or https URL with a host.
 */
public class HttpURLValidator implements FieldValidator {

    @Override
    public void validate(String value) {
        try {
            URI uri = new URI(value);
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null) {
                return;
            }
        } catch (URISyntaxException | NullPointerException e) {
            // refused below
        }
        throw new IllegalArgumentException("Not an http or https URL: " + value);
    }
}
