package com.mileren.alexandria.pingfed.pcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;

/**
 * Each job of the plug-in, run through PingOnePasswordValidator.
 */
public class PingOnePasswordValidatorTest {

    @Test
    public void describesSettingsAndAttributeContract() {
        PluginDescriptor descriptor = new PingOnePasswordValidator().getPluginDescriptor();
        assertEquals("PingOne for Enterprise Directory Password Credential Validator", descriptor.getDescription());
        assertEquals("1.2", descriptor.getVersion());

        GuiConfigDescriptor form = descriptor.getGuiConfigDescriptor();
        Map<String, String> defaults = new TreeMap<>();
        for (TextFieldDescriptor field : form.getFields()) {
            defaults.put(field.getName(), field.getDefaultValue());
        }
        assertEquals(2, defaults.size());
        assertTrue(defaults.containsKey("Client Id") && defaults.containsKey("Client Secret"));
        for (TextFieldDescriptor field : form.getAdvancedFields()) {
            defaults.put(field.getName(), field.getDefaultValue());
        }
        assertEquals(8, defaults.size());
        assertEquals("https://directory-api.pingone.com/api", defaults.get("PingOne URL"));
        assertEquals("/directory/users/authenticate?by=subject", defaults.get("Authenticate by Subject URL"));
        assertEquals("/directory/users/password-reset", defaults.get("Reset Password URL"));
        assertEquals("/directory/user", defaults.get("SCIM User URL"));
        assertEquals("100", defaults.get("Connection Pool Size"));
        assertEquals("4000", defaults.get("Connection Pool Idle Timeout"));

        assertEquals(new HashSet<>(Arrays.asList("id", "username", "name.givenName", "name.familyName", "active",
                "emails[0].value", "groups[0].display", "emails", "groups")), descriptor.getAttributeContractSet());
        assertTrue(descriptor.isSupportsExtendedContract());
    }
}
