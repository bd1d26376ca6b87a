// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package com.pingidentity.sdk.locale;

/**
 * A text shown to the user, such as a password requirement not met.
 */
public class Message {

    private final String text;

    public Message(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
