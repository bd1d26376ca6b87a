// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.password;

/**
 * An authentication refused for a reason the host can show: the message key names the result.
 */
public class PasswordCredentialValidatorAuthnException extends PasswordValidationException {

    private final String messageKey;

    /**
     * @param recoverable whether the user may try again; the stand-in host does not act on it
     */
    public PasswordCredentialValidatorAuthnException(boolean recoverable, String messageKey) {
        super(messageKey);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
