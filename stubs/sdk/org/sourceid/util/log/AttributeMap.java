// Stand-in for the host's SDK, written from the plug-in's calls: the real host brings its own.
package org.sourceid.util.log;

import java.util.HashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

/**
 * The attributes of an authenticated user, by name.
 */
public class AttributeMap extends HashMap<String, AttributeValue> {
}
