/*
 * Exercises PingOnePasswordValidator end to end against an HTTP server. Before each test a
 * DirectoryStandIn starts on a free loopback port, the settings JSON is read afresh, and its
 * PingOne URL is pointed at that server. After each test the server stops. Tests that need other
 * settings edit the parsed fields map with setField before calling configured(), which builds the
 * Configuration through HostExample from whatever the map holds at that moment. Because the server
 * and the settings are rebuilt for each test, a password changed or a field altered in one test
 * never reaches another.
 */
package com.mileren.alexandria.pingfed.pcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mileren.alexandria.pingfed.pcv.standin.DirectoryStandIn;
import com.mileren.alexandria.pingfed.pcv.standin.HostExample;
import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.pingidentity.sdk.password.PasswordCredentialValidatorAuthnException;
import com.pingidentity.sdk.password.PasswordPolicyRequirementValidationException;
import com.pingidentity.sdk.password.PasswordValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.domain.AuthenticationResultEnum;
import org.sourceid.util.log.AttributeMap;

/**
 * Each thing the plug-in does, run through PingOnePasswordValidator configured as the host example
 * configures it, against the directory stand-in on a free loopback port.
 */
public class PingOnePasswordValidatorTest {

    private DirectoryStandIn directory;
    /**
     * The parsed settings file; its "fields" object is the map that setField edits and
     * HostExample.configuration reads.
     */
    private JSONObject settings;

    @Before
    @SuppressWarnings("unchecked")
    public void startDirectory() throws Exception {
        // Port 0 lets the system pick a free port; getPort then reports the port actually bound,
        // which the PingOne URL below is built from.
        directory = new DirectoryStandIn(0, "stubs/users.json");
        settings = HostExample.readSettings("stubs/settings.json");
        setField("PingOne URL", "http://127.0.0.1:" + directory.getPort() + DirectoryStandIn.BASE_PATH);
    }

    @After
    public void stopDirectory() {
        directory.stop();
    }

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
        // Two plain fields, and eight once the advanced ones are added, so six advanced fields.
        // Their names must be distinct, since the TreeMap keyed by name would merge a repeated
        // name and lower the count.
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

    @Test
    public void validatesActiveUserAndMapsDirectoryAttributes() {
        Map<String, String> attributes = new TreeMap<>();
        // Each value is compared through its toString, so a multi-valued attribute is expected as
        // one string, as emails and groups show below.
        for (Map.Entry<String, ?> attribute : configured().processPasswordCredential("jdoe", "Summer2026").entrySet()) {
            attributes.put(attribute.getKey(), attribute.getValue().toString());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("username", "jdoe");
        expected.put("id", "5b1f0c2e-0001");
        expected.put("name.givenName", "Jane");
        expected.put("name.familyName", "Doe");
        expected.put("active", "True");
        expected.put("emails[0].value", "jane.doe@example.com");
        expected.put("groups[0].display", "Librarians");
        expected.put("emails", "jane.doe@example.com, jdoe@example.org");
        expected.put("groups", "Librarians, Readers");
        // title is not among the contract names asserted in describesSettingsAndAttributeContract,
        // so the result is expected to hold attributes beyond that set too.
        expected.put("title", "Head Librarian");
        assertEquals(expected, attributes);
    }

    @Test
    public void refusesWrongPasswordAndUnusableAccounts() {
        PingOnePasswordValidator validator = configured();
        // A wrong password is expected to give an empty map rather than an exception.
        assertTrue(validator.processPasswordCredential("jdoe", "Winter2026").isEmpty());
        // DirectoryStandIn checks the password before the account state, so each password here
        // must be that user's own. A wrong one would give the empty map instead of these message
        // keys.
        assertAuthnRefused(validator, "locked.user", "Winter2026", AuthenticationResultEnum.USER_ACCOUNT_LOCKED);
        assertAuthnRefused(validator, "disabled.user", "Autumn2026", AuthenticationResultEnum.ACCOUNT_DISABLED);
        assertAuthnRefused(validator, "expired.user", "Spring2025", AuthenticationResultEnum.PASSWORD_EXPIRED);
        // refused before any directory call: this validator was never configured
        assertRefused("Invalid username and/or password", () -> new PingOnePasswordValidator().processPasswordCredential(" ", "x"));
    }

    @Test
    public void changesPassword() {
        PingOnePasswordValidator validator = configured();
        assertTrue(validator.isPasswordChangeable());
        validator.changePassword("jdoe", "Summer2026", "Autumn2027", new HashMap<String, Object>());
        // The new password must now succeed and the old one give an empty map; the change lives
        // only in this test's DirectoryStandIn.
        assertEquals("jdoe", validator.processPasswordCredential("jdoe", "Autumn2027").get("username").toString());
        assertTrue(validator.processPasswordCredential("jdoe", "Summer2026").isEmpty());
    }

    @Test
    public void refusesPasswordChangesThatBreakPolicyOrInput() {
        PingOnePasswordValidator validator = configured();
        try {
            // "short" breaks both rules DirectoryStandIn checks: its 5 characters are under 8 and
            // it holds no digit. So two requirements come back, in the order the directory lists
            // them.
            validator.changePassword("jdoe", "Summer2026", "short", null);
            fail("weak password accepted");
        } catch (PasswordPolicyRequirementValidationException e) {
            assertEquals("[Password must be at least 8 characters long, Password must contain at least one digit]",
                    e.getRequirementsNotMet().toString());
        }
        assertRefused("Old Password and New Password cannot be the same.",
                () -> validator.changePassword("jdoe", "Summer2026", "Summer2026", null));
        assertRefused("Invalid username and/or password",
                () -> validator.changePassword("nobody", "Summer2026", "Autumn2027", null));
        try {
            // DirectoryStandIn answers a wrong old password with 401; this is expected as an
            // authentication failure with the invalid-credentials key, not a plain refusal.
            validator.changePassword("jdoe", "Winter2026", "Autumn2027", null);
            fail("wrong old password accepted");
        } catch (PasswordCredentialValidatorAuthnException e) {
            assertEquals(AuthenticationResultEnum.INVALID_CREDENTIALS.getMessageKey(), e.getMessageKey());
        }
    }

    @Test
    public void reconfiguringShutsDownTheFirstClient() throws Exception {
        // Threads alive before configure; any thread present afterwards but not here is taken as
        // the first client's idle-connection monitor.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        PingOnePasswordValidator validator = configured();
        Set<Thread> monitorThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        monitorThreads.removeAll(threadsBefore);
        assertFalse(monitorThreads.isEmpty());
        PingOneClient first = validator.getPingOneClient();
        // A different client secret makes the next client's Basic authorization differ from the
        // one DirectoryStandIn requires.
        setField("Client Secret", "not-the-secret");
        validator.configure(HostExample.configuration(validator.getPluginDescriptor(), settings));
        try {
            // Apache HttpClient throws IllegalStateException once its connection pool is shut
            // down, so reaching fail means the first client's pool was left open.
            first.getHttpClient().execute(new HttpGet(first.getAuthUserEndpointUri()));
            fail("the first client still has its connection pool");
        } catch (IllegalStateException expected) {
            // the pool was shut down
        }
        for (Thread monitorThread : monitorThreads) {
            // Waits up to 5000 ms per thread for the monitor to end before checking it.
            monitorThread.join(5000);
            assertFalse("the first client's idle-connection monitor thread still runs", monitorThread.isAlive());
        }
        // DirectoryStandIn answers a wrong authorization with 401 and descriptionKey not.found,
        // which the validator is expected to report as this message.
        assertRefused("Account misconfigured - credentials wrong",
                () -> validator.processPasswordCredential("jdoe", "Summer2026"));
    }

    @Test
    public void wrongRelativeUrlIsAnInvalidServerUrl() {
        // DirectoryStandIn has no resource at /api/directory/users/login and answers 404; that is
        // expected to surface as an invalid server url.
        setField("Authenticate by Subject URL", "/directory/users/login");
        assertRefused("Invalid server url - Check your password credential configuration",
                () -> configured().processPasswordCredential("jdoe", "Summer2026"));
    }

    /**
     * Builds a fresh validator on each call, configured from the settings as they stand now, so
     * any setField must come before it.
     */
    private PingOnePasswordValidator configured() {
        PingOnePasswordValidator validator = new PingOnePasswordValidator();
        validator.configure(HostExample.configuration(validator.getPluginDescriptor(), settings));
        return validator;
    }

    @SuppressWarnings("unchecked")
    private void setField(String name, String value) {
        ((Map<String, String>) settings.get("fields")).put(name, value);
    }

    /**
     * Passes only if the call throws the authentication exception with the given result's message
     * key. A returned map, even an empty one, fails.
     */
    private static void assertAuthnRefused(PingOnePasswordValidator validator, String username, String password,
            AuthenticationResultEnum result) {
        try {
            validator.processPasswordCredential(username, password);
            fail(username + " was let in");
        } catch (PasswordCredentialValidatorAuthnException e) {
            assertEquals(result.getMessageKey(), e.getMessageKey());
        }
    }

    /**
     * Passes only on a PasswordValidationException that is not the authentication subtype and
     * carries exactly this message. A normal return fails, and an exception of another type
     * propagates.
     */
    private static void assertRefused(String message, Runnable call) {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (PasswordValidationException e) {
            assertFalse(e instanceof PasswordCredentialValidatorAuthnException);
            assertEquals(message, e.getMessage());
        }
    }
}
