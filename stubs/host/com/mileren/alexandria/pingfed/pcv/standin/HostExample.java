// Stand-in for the host server that loads the plug-in, which can't be had here: it builds the
// plug-in's settings as an administrator's saved form, configures it and runs one command.
// Not part of the plug-in.
package com.mileren.alexandria.pingfed.pcv.standin;

import com.mileren.alexandria.pingfed.pcv.PingOnePasswordValidator;
import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.pingidentity.sdk.locale.Message;
import com.pingidentity.sdk.password.PasswordCredentialValidatorAuthnException;
import com.pingidentity.sdk.password.PasswordPolicyRequirementValidationException;
import com.pingidentity.sdk.password.PasswordValidationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

/**
 * Usage: HostExample SETTINGS_FILE describe | validate USER PASSWORD | change USER OLD NEW
 *
 * The settings file maps field names to values ("fields") and lists the extended attribute names
 * ("extendedAttributes"). The JVM ends when the command is done, since the plug-in's
 * idle-connection monitor runs on as it would in a host.
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) {
        int status;
        try {
            status = run(args);
        } catch (IOException | ParseException | IllegalArgumentException e) {
            System.out.println("Settings refused: " + e.getMessage());
            status = 2;
        }
        System.exit(status);
    }

    private static int run(String[] args) throws IOException, ParseException {
        String command = args.length > 1 ? args[1] : "";
        int arity = "describe".equals(command) ? 2 : "validate".equals(command) ? 4 : "change".equals(command) ? 5 : -1;
        if (args.length != arity) {
            System.out.println("Usage: HostExample SETTINGS_FILE describe | validate USER PASSWORD | change USER OLD NEW");
            return 2;
        }
        PingOnePasswordValidator validator = new PingOnePasswordValidator();
        validator.configure(configuration(validator.getPluginDescriptor(), readSettings(args[0])));
        try {
            if ("describe".equals(command)) {
                describe(validator.getPluginDescriptor());
            } else if ("validate".equals(command)) {
                Map<String, AttributeValue> attributes = new TreeMap<>(validator.processPasswordCredential(args[2], args[3]));
                if (attributes.isEmpty()) {
                    System.out.println("Credentials refused");
                    return 1;
                }
                for (Map.Entry<String, AttributeValue> attribute : attributes.entrySet()) {
                    System.out.println(attribute.getKey() + " = " + attribute.getValue());
                }
            } else {
                validator.changePassword(args[2], args[3], args[4], new HashMap<String, Object>());
                System.out.println("Password changed for " + args[2]);
            }
            return 0;
        } catch (PasswordValidationException e) {
            System.out.println("Refused: " + e.getMessage());
            if (e instanceof PasswordCredentialValidatorAuthnException) {
                System.out.println("Message key: " + ((PasswordCredentialValidatorAuthnException) e).getMessageKey());
            }
            if (e instanceof PasswordPolicyRequirementValidationException) {
                for (Message requirement : ((PasswordPolicyRequirementValidationException) e).getRequirementsNotMet()) {
                    System.out.println("Requirement not met: " + requirement);
                }
            }
            return 1;
        }
    }

    public static JSONObject readSettings(String file) throws IOException, ParseException {
        return (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /**
     * The settings as the host saves them: each field of the descriptor takes the file's value, else
     * its legacy default where one is set, else its default; every value must pass the field's
     * validators.
     *
     * @throws IllegalArgumentException naming the field and the validator's message for a refused value
     */
    @SuppressWarnings("unchecked")
    public static Configuration configuration(PluginDescriptor descriptor, JSONObject settings) {
        Map<String, String> entered = (Map<String, String>) settings.get("fields");
        GuiConfigDescriptor form = descriptor.getGuiConfigDescriptor();
        List<TextFieldDescriptor> fields = new ArrayList<>(form.getFields());
        fields.addAll(form.getAdvancedFields());
        Map<String, String> values = new HashMap<>();
        for (TextFieldDescriptor field : fields) {
            String value = entered.get(field.getName());
            if (value == null) {
                value = field.getDefaultForLegacyConfig() != null ? field.getDefaultForLegacyConfig() : field.getDefaultValue();
            }
            try {
                for (FieldValidator validator : field.getValidators()) {
                    validator.validate(value);
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(field.getName() + ": " + e.getMessage(), e);
            }
            values.put(field.getName(), value);
        }
        return new Configuration(values, new HashSet<>((List<String>) settings.get("extendedAttributes")));
    }

    private static void describe(PluginDescriptor descriptor) {
        GuiConfigDescriptor form = descriptor.getGuiConfigDescriptor();
        System.out.println(descriptor.getDescription() + ", version " + descriptor.getVersion());
        System.out.println("Settings of " + form.getDescription() + ":");
        for (TextFieldDescriptor field : form.getFields()) {
            describe(field);
        }
        System.out.println("Advanced settings:");
        for (TextFieldDescriptor field : form.getAdvancedFields()) {
            describe(field);
        }
        System.out.println("Attribute contract: " + String.join(", ", new TreeSet<>(descriptor.getAttributeContractSet())));
        System.out.println("Extended contract: " + (descriptor.isSupportsExtendedContract() ? "allowed" : "not allowed"));
    }

    private static void describe(TextFieldDescriptor field) {
        String defaultValue = field.getDefaultValue() == null ? "none" : field.getDefaultValue();
        System.out.println("  " + field.getName() + " (default: " + defaultValue + "): " + field.getDescription());
    }
}
