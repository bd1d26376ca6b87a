// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.password;

import com.pingidentity.sdk.locale.Message;

import java.util.List;

/**
 * A new password that the directory's policy refused, with each requirement it does not meet.
 */
public class PasswordPolicyRequirementValidationException extends PasswordValidationException {

    private final List<Message> requirementsNotMet;

    public PasswordPolicyRequirementValidationException(String message, List<Message> requirementsMet,
            List<Message> requirementsNotMet) {
        super(message);
        this.requirementsNotMet = requirementsNotMet;
    }

    public List<Message> getRequirementsNotMet() {
        return requirementsNotMet;
    }
}
