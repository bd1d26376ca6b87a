// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.password;

import com.pingidentity.sdk.PluginDescriptor;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.util.log.AttributeMap;

/**
 * What the host calls on a password credential validator: it reads the descriptor, configures the
 * plug-in with the administrator's settings, then validates credentials.
 */
public interface PasswordCredentialValidator {

    PluginDescriptor getPluginDescriptor();

    void configure(Configuration configuration);

    AttributeMap processPasswordCredential(String username, String password) throws PasswordValidationException;
}
