// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.password;

import java.util.Map;

/**
 * A validator whose users can change their password through the host.
 */
public interface ChangeablePasswordCredential {

    boolean isPasswordChangeable();

    PasswordChangeResult changePassword(String username, String oldPassword, String newPassword,
            Map<String, Object> map) throws PasswordValidationException;
}
