/*
 * Implements a password credential validator plugin that checks usernames and passwords against
 * the PingOne for Enterprise directory API through a PingOneClient, and can also change passwords
 * there. The constructor builds the admin UI fields and the attribute contract. configure must run
 * before any credential or password-change call, because it creates the client those calls use.
 * After a successful login, processPasswordCredential maps the returned user map onto attributes
 * using OGNL expressions, one per contract or additional attribute name. I/O and URI errors are
 * logged and rethrown as PasswordValidationException carrying the client's generic error message.
 */
package com.mileren.alexandria.pingfed.pcv;

import com.pingidentity.sdk.GuiConfigDescriptor;
import com.pingidentity.sdk.PluginDescriptor;
import com.pingidentity.sdk.password.ChangeablePasswordCredential;
import com.pingidentity.sdk.password.PasswordChangeResult;
import com.pingidentity.sdk.password.PasswordCredentialValidator;
import com.pingidentity.sdk.password.PasswordCredentialValidatorAuthnException;
import com.pingidentity.sdk.password.PasswordValidationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ognl.Ognl;
import ognl.OgnlContext;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.IntegerValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.domain.AuthenticationResultEnum;
import org.sourceid.util.log.AttributeMap;

/**
 * Serves both as the credential validator and as the password-change provider; one instance holds
 * a single live client, which configure replaces.
 */
public class PingOnePasswordValidator implements PasswordCredentialValidator, ChangeablePasswordCredential {
	// Plugin details
	protected static final String PCV_DESCRIPTION = "PingOne for Enterprise Directory Password Credential Validator";
	protected static final String PCV_VERSION = "1.2";

	// Plugin config fields shown in the UI
	protected static final String CLIENT_KEY_FIELD = "Client Id";
	protected static final String CLIENT_KEY_DESCRIPTION = "A unique identifier PingFederate will use to identify itself to the PingOne for Enterprise directory API.";
	protected static final String CLIENT_SECRET_FIELD = "Client Secret";
	protected static final String CLIENT_SECRET_DESCRIPTION = "Used to authenticate against the PingOne for Enterprise directory API.";
	protected static final String DIRECTORY_URL_FIELD = "PingOne URL";
	protected static final String DIRECTORY_URL_DESCSCRIPTION = "The PingOne for Enterprise directory URL.";
	/**
	 * Default base URL; the relative endpoint paths below are set on the client separately from
	 * it.
	 */
	protected static final String DIRECTORY_URL_VALUE = "https://directory-api.pingone.com/api";

	protected static final String AUTHENTICATE_USER_FIELD = "Authenticate by Subject URL";
	protected static final String AUTHENTICATE_USER_DESCRIPTION = "The relative URL for user authentication by subject.";
	protected static final String AUTHENTICATE_USER_VALUE = "/directory/users/authenticate?by=subject";

	protected static final String RESET_PASSWORD_FIELD = "Reset Password URL";
	protected static final String RESET_PASSWORD_DESCRIPTION = "The relative URL for password reset.";
	protected static final String RESET_PASSWORD_VALUE = "/directory/users/password-reset";

	protected static final String SEARCH_USER_FIELD = "SCIM User URL";
	protected static final String SEARCH_USER_DESCRIPTION = "The relative URL for SCIM user.";
	protected static final String SEARCH_USER_VALUE = "/directory/user";

	protected static final String MAX_CONNECTIONS_FIELD = "Connection Pool Size";
	protected static final String MAX_CONNECTIONS_DESCRIPTION = "The maximum size for the connection pool.";
	protected static final String MAX_CONNECTIONS_VALUE = "100";

	protected static final String HTTP_IDLE_TIMEOUT_FIELD = "Connection Pool Idle Timeout";
	protected static final String HTTP_IDLE_TIMEOUT_DESCRIPTION = "The maximum time (in milliseconds) that a connection may remain idle before being closed and removed from the connection pool.";
	protected static final String HTTP_IDLE_TIMEOUT_VALUE = "4000";
	/**
	 * These bounds are enforced twice: by the UI IntegerValidator and again in configure, which
	 * falls back to the default when a stored value lies outside them.
	 */
	protected static final int HTTP_IDLE_TIMEOUT_MIN = 1;
	protected static final int HTTP_IDLE_TIMEOUT_MAX = 60000;

	// Timeouts
	private static final int CONNECTION_TIMEOUT_VALUE = 15000;
	/**
	 * This and the connection timeout are fixed here and passed unchanged to the client; they are
	 * not exposed as UI fields.
	 */
	private static final int SO_TIMEOUT_VALUE = 30000;

	// User attributes
	private static final String PINGONE_SCHEMA = "urn:scim:schemas:com_pingone:1.0";
	/**
	 * Key read inside the object stored under PINGONE_SCHEMA to derive the active attribute.
	 */
	private static final String STATE = "state";

	// Attribute values
	private static final String TRUE = "True";
	/**
	 * TRUE and FALSE are the only values findIfUserIsActive ever emits.
	 */
	private static final String FALSE = "False";

	public static final String ID = "id";
	public static final String USERNAME = "username";
	/**
	 * The contract exposes "username", but the directory map uses "userName";
	 * getDirectoryAttributes translates one to the other.
	 */
	public static final String USERNAME_CAMELCASE = "userName";
	public static final String GIVEN_NAME = "name.givenName";
	public static final String FAMILY_NAME = "name.familyName";
	public static final String ACTIVE = "active";
	public static final String EMAILS = "emails";
	/**
	 * OGNL projection that collects the value of every emails element into a list;
	 * getAttributeValue then strips the list brackets, so two addresses a and b become the single
	 * string "a, b".
	 */
	public static final String EMAILS_OGNL = "emails.{value}";
	public static final String GROUPS = "groups";
	public static final String GROUPS_OGNL = "groups.{display}";
	/**
	 * GROUP and EMAIL index the first element and have no case of their own in the switch, so they
	 * are evaluated directly as OGNL expressions.
	 */
	public static final String GROUP = "groups[0].display";
	public static final String EMAIL = "emails[0].value";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private PluginDescriptor pluginDescriptor;
	/**
	 * Kept so getDirectoryAttributes can read the admin-added attribute names on each login.
	 */
	private Configuration configuration;
	/**
	 * Null until configure runs; every credential or password-change call dereferences it.
	 */
	private PingOneClient pingOneClient;

	/**
	 * Builds the descriptor eagerly so getPluginDescriptor works before configure is called.
	 */
	public PingOnePasswordValidator() {
		addConfigurationFields();
	}

	@Override
	public final AttributeMap processPasswordCredential(String username, String password)
			throws PasswordValidationException {
		AttributeMap attributeMap = new AttributeMap();
		// Blank input is rejected before any network call, with the same generic message that
		// other failures use.
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			throw new PasswordValidationException(PingOneClient.ERROR_MSG);
		}
		logger.debug("PingOne Password Validator for user: {} for client id:{}", username, pingOneClient.getClientId());
		try {
			Map user = pingOneClient.getAuthenticatedUser(username, password);
			// A null or empty user map does not throw; the method then returns an empty attribute
			// map.
			if (user != null && !user.isEmpty()) {
				logger.debug("{} was successfully authenticated against the PingOne directory", username);
				// The typed username goes in first; because USERNAME is in the contract,
				// getDirectoryAttributes may overwrite it with the directory's userName when that
				// is non-null.
				attributeMap.put(USERNAME, new AttributeValue(username));
				getDirectoryAttributes(user, attributeMap);

			} else {
				logger.warn("User details not found {}", username);
			}

		} catch (IOException ioe) {
			logger.warn("Failed to get token for for user or token {} {}", username, ioe.getMessage());
			throw new PasswordValidationException(PingOneClient.ERROR_MSG);

		} catch (URISyntaxException urie) {
			logger.warn("Invalid URL - Failed to get get user or token {} {}", username, urie.getMessage());
			throw new PasswordValidationException(PingOneClient.ERROR_MSG);
		} catch (PasswordCredentialValidatorAuthnException pcvan) {
			logger.debug("Invalid Authentication Exception for user {}", username);
			// Only invalid credentials are swallowed; any other authentication result is rethrown
			if (!AuthenticationResultEnum.INVALID_CREDENTIALS.getMessageKey().equals(pcvan.getMessageKey())) {
				throw pcvan;
			}
		}
		// Non-empty only after a successful authentication; unknown users and swallowed
		// invalid-credential results both return an empty map.
		return attributeMap;
	}

	@Override
	public final void configure(Configuration configuration) {

		// Clean up in case of any open connections
		if (pingOneClient != null) {
			logger.info("PCV Plugin already running - terminating and starting again");
			pingOneClient.shutdown();
		}

		// Stored before the client is built, so attribute lookups see the new additional-attribute
		// names.
		this.configuration = configuration;
		this.pingOneClient = new PingOneClient();
		this.pingOneClient.setClientId(configuration.getFieldValue(CLIENT_KEY_FIELD));
		this.pingOneClient.setClientSecret(configuration.getFieldValue(CLIENT_SECRET_FIELD));
		this.pingOneClient.setDirectoryServerUrl(configuration.getFieldValue(DIRECTORY_URL_FIELD));
		this.pingOneClient.setAuthUserEndpoint(configuration.getFieldValue(AUTHENTICATE_USER_FIELD));
		this.pingOneClient.setPasswdResetEndpoint(configuration.getFieldValue(RESET_PASSWORD_FIELD));
		this.pingOneClient.setSearchUserEndpoint(configuration.getFieldValue(SEARCH_USER_FIELD));
		this.pingOneClient.setHttpConnectionSocketTimeout(SO_TIMEOUT_VALUE);
		this.pingOneClient.setHttpConnectionTimeout(CONNECTION_TIMEOUT_VALUE);
		int httpIdleTimeout = configuration.getIntFieldValue(HTTP_IDLE_TIMEOUT_FIELD);
		// Example: a stored value of 0 or 70000 fails this check and becomes 4000; any value from
		// 1 to 60000 passes through unchanged.
		if (httpIdleTimeout < HTTP_IDLE_TIMEOUT_MIN || httpIdleTimeout > HTTP_IDLE_TIMEOUT_MAX) {
			httpIdleTimeout = Integer.parseInt(HTTP_IDLE_TIMEOUT_VALUE);  // something's wrong with the input; reset to default
		}
		this.pingOneClient.setHttpIdleTimeout(httpIdleTimeout);
		// The pool size is not range-checked here; only the UI validator limits it to 1..500.
		this.pingOneClient.setMaxConnections(configuration.getIntFieldValue(MAX_CONNECTIONS_FIELD));
		// Must come after every setter so the client starts with the complete settings.
		this.pingOneClient.initialize();
	}

	private void addConfigurationFields() {
		// One validator instance of each kind is reused across several fields.
		RequiredFieldValidator requiredFieldValidator = new RequiredFieldValidator();
		HttpURLValidator urlValidator = new HttpURLValidator();

		// configuration fields shown in the UI
		final GuiConfigDescriptor guiDescriptor = new GuiConfigDescriptor();
		guiDescriptor.setDescription(PCV_DESCRIPTION);
		TextFieldDescriptor clientKeyDescriptor = new TextFieldDescriptor(CLIENT_KEY_FIELD, CLIENT_KEY_DESCRIPTION);
		clientKeyDescriptor.addValidator(requiredFieldValidator);
		// Client id and secret are the only regular fields; the URL, endpoint and pool settings
		// are added as advanced fields.
		guiDescriptor.addField(clientKeyDescriptor);

		TextFieldDescriptor clientSecretDescriptor = new TextFieldDescriptor(CLIENT_SECRET_FIELD,
				CLIENT_SECRET_DESCRIPTION, true);
		clientSecretDescriptor.addValidator(requiredFieldValidator);
		guiDescriptor.addField(clientSecretDescriptor);

		TextFieldDescriptor directoryUrlDescriptor = new TextFieldDescriptor(DIRECTORY_URL_FIELD,
				DIRECTORY_URL_DESCSCRIPTION);
		directoryUrlDescriptor.setDefaultValue(DIRECTORY_URL_VALUE);
		directoryUrlDescriptor.addValidator(requiredFieldValidator);
		directoryUrlDescriptor.addValidator(urlValidator);
		guiDescriptor.addAdvancedField(directoryUrlDescriptor);

		TextFieldDescriptor authenticateUserEndPointDescriptor = new TextFieldDescriptor(AUTHENTICATE_USER_FIELD,
				AUTHENTICATE_USER_DESCRIPTION);
		authenticateUserEndPointDescriptor.setDefaultValue(AUTHENTICATE_USER_VALUE);
		authenticateUserEndPointDescriptor.addValidator(requiredFieldValidator);
		guiDescriptor.addAdvancedField(authenticateUserEndPointDescriptor);

		TextFieldDescriptor resetPasswordEndPointDescriptor = new TextFieldDescriptor(RESET_PASSWORD_FIELD,
				RESET_PASSWORD_DESCRIPTION);
		resetPasswordEndPointDescriptor.setDefaultValue(RESET_PASSWORD_VALUE);
		resetPasswordEndPointDescriptor.addValidator(requiredFieldValidator);
		guiDescriptor.addAdvancedField(resetPasswordEndPointDescriptor);

		TextFieldDescriptor searchUserEndPointDescriptor = new TextFieldDescriptor(SEARCH_USER_FIELD,
				SEARCH_USER_DESCRIPTION);
		searchUserEndPointDescriptor.setDefaultValue(SEARCH_USER_VALUE);
		searchUserEndPointDescriptor.addValidator(requiredFieldValidator);
		guiDescriptor.addAdvancedField(searchUserEndPointDescriptor);

		TextFieldDescriptor connectionPoolDescriptor = new TextFieldDescriptor(MAX_CONNECTIONS_FIELD,
				MAX_CONNECTIONS_DESCRIPTION);
		connectionPoolDescriptor.setDefaultValue(MAX_CONNECTIONS_VALUE);
		connectionPoolDescriptor.addValidator(requiredFieldValidator);
		// Limits the pool size to 1..500 when entered through the UI.
		connectionPoolDescriptor.addValidator(new IntegerValidator(1, 500));
		guiDescriptor.addAdvancedField(connectionPoolDescriptor);

		TextFieldDescriptor httpIdleTimeoutDescriptor = new TextFieldDescriptor(HTTP_IDLE_TIMEOUT_FIELD,
				HTTP_IDLE_TIMEOUT_DESCRIPTION);
		httpIdleTimeoutDescriptor.setDefaultValue(HTTP_IDLE_TIMEOUT_VALUE);
		// Also supplies the default to saved configurations that lack this field.
		httpIdleTimeoutDescriptor.setDefaultForLegacyConfig(HTTP_IDLE_TIMEOUT_VALUE);
		httpIdleTimeoutDescriptor.addValidator(requiredFieldValidator);
		httpIdleTimeoutDescriptor.addValidator(new IntegerValidator(HTTP_IDLE_TIMEOUT_MIN, HTTP_IDLE_TIMEOUT_MAX));
		guiDescriptor.addAdvancedField(httpIdleTimeoutDescriptor);

		// description of the attributes provided by the plugin
		this.pluginDescriptor = new PluginDescriptor(PCV_DESCRIPTION, this,
				guiDescriptor, PCV_VERSION);

		// The fixed contract is later merged with the admin-added names in getDirectoryAttributes.
		Set<String> attributeContract = getPingOneAttributeContract();

		this.pluginDescriptor.setAttributeContractSet(attributeContract);

		// Lets admins extend the contract; each extra name reaches getDirectoryAttributes through
		// getAdditionalAttrNames and is evaluated as an OGNL path into the user map.
		this.pluginDescriptor.setSupportsExtendedContract(true);
	}

	@Override
	public final boolean isPasswordChangeable() {
		// Always true, so changePassword is offered for every configuration.
		return true;
	}

	@Override
	public final PasswordChangeResult changePassword(String username, String oldPassword, String newPassword,
			Map<String, Object> map) throws PasswordValidationException {

		// Returned without anything set on it; failures are reported only by exceptions.
		final PasswordChangeResult pcr = new PasswordChangeResult();

		// Basic null validations
		validate(username, oldPassword, newPassword);

		//Get user id
		try {
			// The change call needs the directory id, so the user is looked up by username first.
			Map userMap = pingOneClient.fetchUserByUsername(username);
			// This exception is not an IOException or URISyntaxException, so it passes through the
			// catches below unchanged.
			if (userMap == null || !userMap.containsKey(ID)) {
				logger.warn("Failed to change password for user {} - no id found", username);
				throw new PasswordValidationException(PingOneClient.ERROR_MSG);
			} else {  //user exists
				// The id is converted with toString, whatever type the JSON value has.
				String uid = userMap.get(ID).toString();
				pingOneClient.changePassword(uid, username, oldPassword, newPassword);
			}

		} catch (IOException ioe) {
			logger.warn("IOException Failed to get change password for user {} {}", username, ioe.getMessage());
			throw new PasswordValidationException(PingOneClient.ERROR_MSG);
		} catch (URISyntaxException urie) {
			logger.warn("URI Failed to get change password for user {} {}", username, urie.getMessage());
			throw new PasswordValidationException(PingOneClient.ERROR_MSG);
		}

		// Reached only when the client's changePassword returned without throwing.
		return pcr;
	}

	/**
	 * Backed by a HashSet, so iteration order is unspecified; getDirectoryAttributes does not
	 * depend on it.
	 */
	private Set<String> getPingOneAttributeContract() {
		Set<String> attributeContract = new HashSet<>();
		attributeContract.add(ID);
		attributeContract.add(USERNAME);
		attributeContract.add(GIVEN_NAME);
		attributeContract.add(FAMILY_NAME);
		attributeContract.add(ACTIVE);
		attributeContract.add(EMAIL);
		attributeContract.add(GROUP);
		// the full emails and groups arrays are part of the attribute contract as well
		attributeContract.add(EMAILS);
		attributeContract.add(GROUPS);
		return attributeContract;
	}

	/**
	 * Throws without a throws clause, so PasswordValidationException is unchecked. Example: old
	 * and new passwords both "abc" pass the blank checks but are rejected by the equality check.
	 */
	private void validate(String username, String oldPassword, String newPassword) {
		if (StringUtils.isBlank(username)) {
			throw new PasswordValidationException("Missing username:" + username);
		}
		if (StringUtils.isBlank(oldPassword) || StringUtils.isBlank(newPassword)) {
			throw new PasswordValidationException("Missing password or confirm password");
		}
		if (oldPassword.equals(newPassword)) {
			throw new PasswordValidationException("Old Password and New Password cannot be the same.");
		}
	}

	/**
	 * Evaluates each name in the union of the additional and contract attributes against the user
	 * map, filling attributeMap in place; duplicate names collapse in the set.
	 */
	private void getDirectoryAttributes(Map user, AttributeMap attributeMap) {
		Set<String> attrContract = new HashSet<String>();
        // Each part of the condition guards the next, so an absent configuration or empty
        // additional list just leaves the set empty here.
        if ((this.configuration != null) && (this.configuration.getAdditionalAttrNames() != null)
                && !this.configuration.getAdditionalAttrNames().isEmpty()) {
            attrContract.addAll(this.configuration.getAdditionalAttrNames());
        }

        // add to the additional, any attributes that were defined as part of the attribute contract
        attrContract.addAll(this.pluginDescriptor.getAttributeContractSet());

		for (String attribute : attrContract) {
			logger.debug("Searching for attribute {}", attribute);
			AttributeValue attributeValue = null;
			// Only ACTIVE bypasses OGNL; the other cases only swap in a different expression.
			switch (attribute) {
			case ACTIVE:
				attributeValue = findIfUserIsActive(user);
				break;
			case GROUPS:
				attributeValue = getAttributeValue(user, GROUPS_OGNL);
				break;
			case EMAILS:
				attributeValue = getAttributeValue(user, EMAILS_OGNL);
				break;
			case USERNAME:
				attributeValue = getAttributeValue(user, USERNAME_CAMELCASE);
				break;
			default:
				// The attribute name itself is used as the expression, e.g. "name.givenName" reads
				// givenName from the nested name map.
				attributeValue = getAttributeValue(user, attribute);
				break;
			}

			// Attributes that resolve to null are left out of the map rather than stored empty.
			if (attributeValue != null) {
				logger.debug("Attribute value for attribute {} {} ", attribute, attributeValue);
				attributeMap.put(attribute, attributeValue);
			} else {
				logger.warn("No attribute value found for {} ", attribute);
			}
		}
	}

	/**
	 * Returns null when the expression yields null or throws; every exception is logged and
	 * swallowed, so one bad name never aborts the login.
	 */
	private AttributeValue getAttributeValue(Map user, String attribute) {
		AttributeValue attributeValue = null;
		try {
			// A fresh context per call, so evaluations share no state.
			OgnlContext context = new OgnlContext();
			Object attrValue = Ognl.getValue(Ognl.parseExpression(attribute), context, user);
			if (attrValue != null) {
				String strAttrValue = attrValue.toString();
				// could be array or single value
				if (strAttrValue.startsWith("[") && strAttrValue.endsWith("]")) {
					// strip the brackets
					String trimmedString = StringUtils.substringBetween(attrValue.toString(), "[", "]");
					attributeValue = new AttributeValue(trimmedString);
				} else {
					// Scalar values are stored with their toString form.
					attributeValue = new AttributeValue(attrValue.toString());
				}
			}
		} catch (Exception ognle) {
			logger.warn("Can't fetch attribute {} {} ", attribute, ognle.getMessage());
		}
		return attributeValue;
	}

	/**
	 * Returns null when the user has no PingOne schema object, so the attribute is then omitted; a
	 * state of "active" in any letter case gives True, and any other or missing state gives False.
	 */
	private AttributeValue findIfUserIsActive(Map user) {
		AttributeValue attributeValue = null;
		JSONObject pingOneData = (JSONObject) user.get(PINGONE_SCHEMA);
		if (pingOneData != null) {
			Object attrValue = pingOneData.get(STATE);
			if (attrValue != null) { //state exists, check it
				if (attrValue.toString().equalsIgnoreCase("active")) {
					attributeValue = new AttributeValue(TRUE);
				} else {
					attributeValue = new AttributeValue(FALSE);
				}
			} else { //state doesn't exist
				attributeValue = new AttributeValue(FALSE);
			}
		}
		return attributeValue;
	}

	/**
	 * Filled by the constructor and read by the platform and by getDirectoryAttributes.
	 */
	public PluginDescriptor getPluginDescriptor() {
		return pluginDescriptor;
	}

	/**
	 * Exposes the current client to subclasses; it is null before configure.
	 */
	protected PingOneClient getPingOneClient() {
		return pingOneClient;
	}
}
