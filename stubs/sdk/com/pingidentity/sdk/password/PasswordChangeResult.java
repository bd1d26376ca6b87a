// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.password;

/**
 * The result of a password change that did not throw.
 */
public class PasswordChangeResult {
}
