// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.saml20.domain;

/**
 * Why an authentication failed: whether the user may simply try again, and the key of the message
 * the host shows.
 */
public enum AuthenticationResultEnum {
    INVALID_CREDENTIALS(true, "authn.invalid.credentials"),
    USER_ACCOUNT_LOCKED(false, "authn.account.locked"),
    ACCOUNT_DISABLED(false, "authn.account.disabled"),
    PASSWORD_EXPIRED(false, "authn.password.expired");

    private final boolean recoverable;
    private final String messageKey;

    AuthenticationResultEnum(boolean recoverable, String messageKey) {
        this.recoverable = recoverable;
        this.messageKey = messageKey;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
