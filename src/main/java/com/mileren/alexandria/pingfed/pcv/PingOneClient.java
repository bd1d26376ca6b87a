/*
 * Calls a remote user directory over HTTP to look up a user, check a username and password, and
 * change a password, turning error statuses into the SDK's password-validation exceptions. An
 * instance is filled in through its setters, then initialize builds the endpoint URIs, the Basic
 * authorization header, optional proxy settings and a pooled HttpClient, and schedules a task that
 * prunes pooled connections. The public operations send a GET or POST through getJson or post, and
 * both pass the response to getResponseMap, which yields either a parsed JSON object or an
 * exception. shutdown stops the pruning task and the pool.
 */
package com.mileren.alexandria.pingfed.pcv;

import com.pingidentity.sdk.locale.Message;
import com.pingidentity.sdk.password.PasswordCredentialValidatorAuthnException;
import com.pingidentity.sdk.password.PasswordPolicyRequirementValidationException;
import com.pingidentity.sdk.password.PasswordValidationException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sourceid.saml20.domain.AuthenticationResultEnum;

/**
 * Not usable until initialize has run: until then httpClient, the endpoint URIs and the
 * authorization header are null. Calls after initialize only read the fields it set, apart from
 * the scheduled pruning task, which shares the connection manager.
 */
class PingOneClient {

    public static final String ERROR_MSG = "Invalid username and/or password";

    private static final String KEY_OLD_PASSWORD = "oldPassword";
    private static final String KEY_NEW_PASSWORD = "newPassword";
    private static final String KEY_ID = "id";

    /**
     * Names of JVM system properties; setProxyParams reads the https host and port keys, and
     * setProxyAuth reads the user and password keys.
     */
    static final String PROXY_HTTP = "http.proxyHost";
    static final String PROXY_HTTP_PORT = "http.proxyPort";
    static final String PROXY_HTTPS = "https.proxyHost";
    static final String PROXY_HTTPS_PORT = "https.proxyPort";
    static final String PROXY_USER = "https.proxyUser";
    static final String PROXY_PASSWORD = "https.proxyPassword";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private String clientId;
    private String clientSecret;
    /**
     * Computed once in initialize from clientId and clientSecret and added to every GET and POST.
     */
    private String authorizationHeader;

    private String directoryServerUrl;
    private String authUserEndpoint;
    private String searchUserEndpoint;
    private String passwdResetEndpoint;

    /**
     * These four are filled by parseDirectoryServerUrl from the directory URL plus the search
     * endpoint, and fetchUserByUsername rebuilds its query URI from them.
     */
    private String directoryServerScheme;
    private String directoryServerHost;
    private String directoryServerPath;
    /**
     * -1 means no explicit port, the value URI.getPort returns when the URL has none, so the built
     * search URI leaves the port out.
     */
    private int directoryServerPort = -1;

    private URI authUserEndpointUri;
    private URI passwdResetEndpointUri;

    private int httpConnectionTimeout;
    private int httpConnectionSocketTimeout;
    private int maxConnections;
    /**
     * Milliseconds; a pooled connection unused for longer than this is closed by the monitor task.
     */
    private int httpIdleTimeout = 30 * 1000; // default 30 seconds

    private ThreadSafeClientConnManager threadSafeClientConnManager;
    private ScheduledFuture idleConnectionMonitorThreadHandler;
    /**
     * Created with the instance and never recreated; once shutdown has called shutdownNow, a later
     * initialize on the same instance cannot schedule its monitor task and fails with
     * RejectedExecutionException.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private HttpClient httpClient;

    /**
     * All configuration arrives through the setters, which must be called before initialize
     * because it reads them only once.
     */
    public PingOneClient() {
    }

    /**
     * @param username
     * @return JSONObject as Map of the first user matching the username, or an empty object if none matched
     * @throws IOException, URISyntaxException
     */
    @SuppressWarnings("unchecked")
    public Map fetchUserByUsername(String username) throws IOException, URISyntaxException {

        // Returned unchanged when the search finds nothing, so callers get an empty map, not null.
        JSONObject user = new JSONObject();

        // escape backslashes and quotes so the username stays inside the filter's string literal
        String escapedUsername = username == null ? null : username.replace("\\", "\\\\").replace("\"", "\\\"");
        // For the username jdoe this gives the filter username eq "jdoe", sent as the filter query
        // parameter together with Count=1.
        String filter = "username eq \"" + escapedUsername + "\"";

        logger.debug("Fetching user with filter {}", filter);

        // If directoryServerUrl or searchUserEndpoint was empty at initialize, the scheme, host
        // and path are still null here, because parseDirectoryServerUrl skipped them.
        URI uri = new URIBuilder()
                    .setPath(directoryServerPath)
                    .setHost(directoryServerHost)
                    .setScheme(directoryServerScheme)
                    .setPort(directoryServerPort)
                    .addParameter("filter", filter)
                    .addParameter("Count", "1")
                    .build();

        JSONObject searchUser = getJson(uri);
        // A response with no resources key, including the empty object parseResponse gives for an
        // empty body, reads as null here and falls through to the empty result.
        JSONArray users = (JSONArray) searchUser.get("resources");
        if (users != null && !users.isEmpty()) {
            user = (JSONObject) users.get(0);
        }

        logger.debug("Fetched user {} successful", username);

        return user;
    }

    /**
     * @param username
     * @param password
     * @return JSONObject as Map of the parsed authentication response
     * @throws IOException, URISyntaxException
     */
    @SuppressWarnings("unchecked")
    public Map getAuthenticatedUser(String username, String password) throws IOException, URISyntaxException {

        logger.debug("Authentication user:" + username + " using client:" + clientId);

        // The request body is {"subject": username, "password": password}; a 401 reply becomes a
        // PasswordCredentialValidatorAuthnException through handle401Response, not a return value.
        JSONObject authRequest = new JSONObject();
        authRequest.put("subject", username);
        authRequest.put("password", password);

        HttpEntity postEntity = new StringEntity(authRequest.toJSONString(), ContentType.APPLICATION_JSON);
        // The returned map is whatever JSON the endpoint sent on a status below 400, or an empty
        // map if that body did not parse.
        Map userResponseMap = post(authUserEndpointUri, postEntity);

        logger.debug("Fetched user {} didn't error", username);

        return userResponseMap;
    }

    /**
     * Only uid is sent, as the id field; username is used for logging only. The response body is
     * discarded, so failure shows only as an exception from getResponseMap.
     */
    public void changePassword(String uid, String username, String oldPassword, String newPassword) throws IOException, URISyntaxException {

        logger.debug("Changing password for user {}", username);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_OLD_PASSWORD, oldPassword);
        jsonObject.put(KEY_NEW_PASSWORD, newPassword);
        jsonObject.put(KEY_ID, uid);

        StringEntity requestEntity = new StringEntity(jsonObject.toJSONString(), ContentType.APPLICATION_JSON);

        post(passwdResetEndpointUri, requestEntity);

        logger.debug("Changing user {}'s  password successful", username);
    }

    /**
     * The Authorization header is null if initialize has not run.
     */
    private JSONObject getJson(URI uri) throws IOException {
        HttpGet get = new HttpGet(uri);
        get.addHeader("Authorization",authorizationHeader);
        get.addHeader("Accept",ContentType.APPLICATION_JSON.toString());

        // Any status from the server comes back as a response; only network and protocol failures
        // throw IOException here, and status-based exceptions come from getResponseMap.
        HttpResponse response = httpClient.execute(get);
        return getResponseMap(uri, response);
    }

    private JSONObject post(URI url, HttpEntity entity) throws IOException {
        logger.warn("post to url {}", url);
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        post.addHeader("Authorization",authorizationHeader);
        post.addHeader("Accept",ContentType.APPLICATION_JSON.toString());

        HttpResponse response = httpClient.execute(post);
        return getResponseMap(url, response);
    }

    /**
     * Status mapping: 404, 401, 403 and 400 each have their own exception; any other code above
     * 400, such as 500 or 429, gets a generic PasswordValidationException with the reason phrase.
     * Every code below 400, including 3xx, is treated as success and parsed.
     */
    @SuppressWarnings("unchecked")
    private JSONObject getResponseMap(URI url, HttpResponse response) throws IOException {
        JSONObject jsonObject = new JSONObject();
        int code = response.getStatusLine().getStatusCode();
        String responseString = null;
        try {
            responseString = EntityUtils.toString(response.getEntity());
        } catch (IOException ioe) {
            logger.warn("Unexpected exception reading response: {} ", ioe);
            throw ioe;
        }

        // The body is read before the status is checked so the 401 and 400 handlers can inspect
        // it. A failed read is passed on to the caller.
        if (code == 404) {
            logger.warn("Invalid server url {}", url);
            throw new PasswordValidationException("Invalid server url - Check your password credential configuration");
        } else if (code == 401) {
            handle401Response(responseString);
        } else if (code == 403) {
            throw new PasswordValidationException("Account not configured correctly");
        } else if (code == 400) {
            String reasonPhrase = response.getStatusLine().getReasonPhrase();
            handle400Response(reasonPhrase, responseString);
        } else if (code > 400) {
            logger.warn("Failed to authenticate or get user details {} {} {}", code, response.getStatusLine().toString(), responseString);
            throw new PasswordValidationException("Failed with exception:" + response.getStatusLine().getReasonPhrase());
        } else {
            // Reached for codes below 400; a 204 with no usable body yields the empty object,
            // which callers see as an empty map.
            jsonObject = parseResponse(responseString);
        }
        return jsonObject;
    }

    /**
     * Always ends by throwing; it never returns normally. Each entry of the Errors array is
     * checked in turn, and a later matching descriptionKey overrides an earlier one, so Errors
     * [{"descriptionKey":"authentication.fail.locked"},{"descriptionKey":"authentication.fail.expired"}]
     * ends as PASSWORD_EXPIRED.
     */
    private void handle401Response(String response) {
        Map fromJson = parseResponse(response);
        // Kept when the body is empty, unparsable, has no Errors list or has no known
        // descriptionKey.
        AuthenticationResultEnum authResultEnum = AuthenticationResultEnum.INVALID_CREDENTIALS;
        if (fromJson != null && fromJson.containsKey("Errors")) {
            Object errorListObj = fromJson.get("Errors");
            if (errorListObj != null && errorListObj instanceof List) {
                final List errors = (List) errorListObj;
                for (Object errorsObject : errors) {
                    if (errorsObject instanceof Map) {
                        final Map errorMap = (Map) errorsObject;
                        if ("authentication.fail.locked".equals(errorMap.get("descriptionKey"))) {
                            authResultEnum = AuthenticationResultEnum.USER_ACCOUNT_LOCKED;
                        } else if ("authentication.fail.notactive".equals(errorMap.get("descriptionKey"))) {
                            authResultEnum = AuthenticationResultEnum.ACCOUNT_DISABLED;
                        } else if ("authentication.fail.expired".equals(errorMap.get("descriptionKey"))) {
                            authResultEnum = AuthenticationResultEnum.PASSWORD_EXPIRED;
                        } else if ("not.found".equals(errorMap.get("descriptionKey"))) {
                            // Account Level Credentials wrong
                            logger.warn("Account level credentials not correctly set");
                            // Ends the scan at once, so this key wins over any locked, notactive
                            // or expired entry before or after it.
                            throw new PasswordValidationException("Account misconfigured - credentials wrong");
                        }
                    }
                }
            }
        }

        // The recoverable flag and the message key both come from the chosen enum value.
        throw new PasswordCredentialValidatorAuthnException(authResultEnum.isRecoverable(), authResultEnum.getMessageKey());
    }

    /**
     * Always throws. Each map in the Errors array adds its description as one unmet requirement,
     * in array order; entries that are not maps are skipped, and a body with no Errors gives an
     * empty list.
     */
    private void handle400Response(String reasonPhrase, String response) {
        final List<Message> requirementsNotMet = new LinkedList<Message>();
        Map fromJson = parseResponse(response);
        if (fromJson != null && fromJson.containsKey("Errors")) {
            Object errorListObj = fromJson.get("Errors");
            if (errorListObj != null && errorListObj instanceof List) {
                final List errors = (List) errorListObj;
                for (Object errorsObject : errors) {
                    if (errorsObject instanceof Map) {
                        final Map errorMap = (Map) errorsObject;
                        requirementsNotMet.add(new Message((String) errorMap.get("description")));
                    }
                }
            }
        }

        // The reason phrase from the status line becomes the exception message.
        throw new PasswordPolicyRequirementValidationException(reasonPhrase, new LinkedList<Message>(), requirementsNotMet);
    }

    /**
     * Never returns null: a null, empty or unparsable body yields a new empty JSONObject, so the
     * handlers can call containsKey without a null check on success paths.
     */
    private JSONObject parseResponse(String response) {
        JSONObject jsonObject = new JSONObject();
        // parse response
        if (response != null) {
            JSONParser jsonParser = new JSONParser();
            try {
                jsonObject = (JSONObject) jsonParser.parse(response);
            }
            // empty or unparsable content leaves the empty object
            catch (ParseException | org.json.simple.parser.ParseException e) {
                logger.debug("No content found while parsing json {} ", e.getMessage());
            }
        }

        return jsonObject;
    }

    /**
     * The two values are joined with a colon and Base64-encoded, so "a" and "b" give "a:b" and the
     * header "Basic YTpi".
     */
    private String buildAuthHeader(String username, String password){
        String cred = username + ":" + password;
        final byte[] encodedBytes = Base64.encodeBase64(cred.getBytes());
        String encoded = new String(encodedBytes);
        return "Basic " + encoded;
    }


    /**
     * The order matters: the URIs and the header use the setter values, the proxy must be in
     * httpParams before the client is built, and setProxyAuth needs that built client. A malformed
     * directory or endpoint URL stops initialization with a RuntimeException before any HTTP
     * object is created.
     */
    public final void initialize() {
        logger.info("initializing PCV Connection Manager");
        try {
            // buildURI joins strings as-is, so the base URL and endpoint must supply exactly one
            // slash between them.
            authUserEndpointUri = buildURI(directoryServerUrl, authUserEndpoint);
            passwdResetEndpointUri = buildURI(directoryServerUrl, passwdResetEndpoint);

            parseDirectoryServerUrl();

        } catch (URISyntaxException urise) {
            logger.warn("Invalid URI specified for configuration", urise);
            throw new RuntimeException("Cannot configure Pingone PCV - misconfigured URL", urise);
        }

        authorizationHeader = buildAuthHeader(clientId, clientSecret);

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, httpConnectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, httpConnectionSocketTimeout);

        setProxyParams(httpParams);

        // maxConnections is both the total and the per-route limit, since every request goes to
        // the same directory host.
        threadSafeClientConnManager = new ThreadSafeClientConnManager();
        threadSafeClientConnManager.setMaxTotal(maxConnections);
        threadSafeClientConnManager.setDefaultMaxPerRoute(maxConnections);

        // Runs the pruning task one second after scheduling and then one second after each run
        // ends; the handle is kept so shutdown can cancel it.
        idleConnectionMonitorThreadHandler = scheduler.scheduleWithFixedDelay(
                                                        new IdleConnectionMonitorThread(
                                                                threadSafeClientConnManager,
                                                                httpIdleTimeout),
                                                                1000,
                                                                1000,
                                                                TimeUnit.MILLISECONDS);

        httpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);

        // Reads back the proxy that setProxyParams stored in httpParams, so it must come after
        // both that call and client creation.
        setProxyAuth(httpParams, httpClient);

    }

    /**
     * Integer.getInteger falls back to 443 when the port property is missing or not an integer;
     * with no proxy host property nothing is set and requests go direct.
     */
    private void setProxyParams(HttpParams httpParams) {
        String httpProxy = System.getProperty(PROXY_HTTPS,"");
        Integer httpProxyPort = Integer.getInteger(PROXY_HTTPS_PORT, 443); //443 is the default

        if(!httpProxy.isEmpty()) {
            HttpHost httpHost = new HttpHost(httpProxy, httpProxyPort, "http");
            ConnRouteParams.setDefaultProxy(httpParams, httpHost);
            logger.info("Cloud Directory PCV Proxy is Configured to {} - {}:{}", "http", httpProxy, httpProxyPort);
        }
    }

    private void setProxyAuth(HttpParams params, HttpClient client) {
        String proxyUser = System.getProperty(PROXY_USER,"");
        String proxyPassword = System.getProperty(PROXY_PASSWORD,"");

        HttpHost proxyHost = ConnRouteParams.getDefaultProxy(params);

        // Credentials are registered only when a proxy is set and both user and password are
        // non-empty, and their AuthScope limits them to that proxy host.
        if(proxyHost != null && !proxyUser.isEmpty() && !proxyPassword.isEmpty()) {
            ((DefaultHttpClient)client).getCredentialsProvider().setCredentials(
                    new AuthScope(proxyHost),
                    new UsernamePasswordCredentials(proxyUser, proxyPassword));
            logger.info("Cloud Directory PCV Proxy Credentials Configured");
        }
    }

    /**
     * Safe to call before initialize, since each step checks for null or works on the
     * always-present scheduler.
     */
    public final void shutdown() {
        logger.info("shutting down PCV Connection Manager");
        if (idleConnectionMonitorThreadHandler != null && !idleConnectionMonitorThreadHandler.isDone()) {
            logger.debug("shutting down idle connection thread handler");
            // cancel(true) interrupts a run in progress; clearing the handle makes a second
            // shutdown skip this block.
            idleConnectionMonitorThreadHandler.cancel(true);
            idleConnectionMonitorThreadHandler = null;
        }
        // Stops the single scheduler thread for good; this instance cannot be initialized again
        // afterwards.
        scheduler.shutdownNow();

        if (threadSafeClientConnManager != null) {
            logger.debug("shutting down thread safe client connection manager");
            // Closes all pooled connections, so httpClient can no longer send requests after this.
            threadSafeClientConnManager.shutdown();
        }
    }

    protected ThreadSafeClientConnManager getThreadSafeClientConnManager() {
        return threadSafeClientConnManager;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Monitors connections via {@link ThreadSafeClientConnManager#closeExpiredConnections()} and {@link ThreadSafeClientConnManager#closeIdleConnections(long, java.util.concurrent.TimeUnit)}, closing connections
     * if they are expired or idle longer than the configured timeout.
     *
     */
    public static class IdleConnectionMonitorThread implements Runnable {

        private final ThreadSafeClientConnManager connMgr;

        private final int idleTimeout;

        public IdleConnectionMonitorThread(ThreadSafeClientConnManager connMgr, int idleTimeout) {
            this.connMgr = connMgr;
            this.idleTimeout = idleTimeout;
        }

        @Override
        public void run() {
            // Runs on the scheduler thread while requests use the same manager. Expired
            // connections are closed first, then any idle longer than idleTimeout milliseconds,
            // for example more than 30000 with the default.
            connMgr.closeExpiredConnections();
            connMgr.closeIdleConnections(idleTimeout, TimeUnit.MILLISECONDS);
        }
    }

    public URI getAuthUserEndpointUri() {
        return authUserEndpointUri;
    }

    public URI getPasswdResetEndpointUri() {
        return passwdResetEndpointUri;
    }

    private URI buildURI(String baseUrl, String relativeUrl) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(baseUrl + relativeUrl);
        return uriBuilder.build();
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setDirectoryServerUrl(String directoryServerUrl) {
        this.directoryServerUrl = directoryServerUrl;
    }

    public void setAuthUserEndpoint(String authUserEndpoint) {
        this.authUserEndpoint = authUserEndpoint;
    }

    public void setPasswdResetEndpoint(String passwdResetEndpoint) {
        this.passwdResetEndpoint = passwdResetEndpoint;
    }

    public void setSearchUserEndpoint(String searchUserEndpoint) {
        this.searchUserEndpoint = searchUserEndpoint;
    }

    public void setHttpConnectionTimeout(int httpConnectionTimeout) {
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    public void setHttpConnectionSocketTimeout(int httpConnectionSocketTimeout) {
        this.httpConnectionSocketTimeout = httpConnectionSocketTimeout;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setHttpIdleTimeout(int httpIdleTimeout) {
        this.httpIdleTimeout = httpIdleTimeout;
    }

    /**
     * Derives the scheme, host, path and port of the search URI from the concatenated URL, so
     * fetchUserByUsername can rebuild it with its own query parameters.
     */
    private void parseDirectoryServerUrl() throws URISyntaxException {
        logger.info("Parsing directoryServerUrl {}",directoryServerUrl);
        // If either value is empty, the directory fields keep their previous values, null and -1
        // on first use.
        if (StringUtils.isNotEmpty(directoryServerUrl) &&
                StringUtils.isNotEmpty(searchUserEndpoint)) {
            URI searchUserUri = buildURI(directoryServerUrl,searchUserEndpoint);
            directoryServerScheme = searchUserUri.getScheme();
            directoryServerHost = searchUserUri.getHost();
            directoryServerPath = searchUserUri.getPath();
            directoryServerPort = searchUserUri.getPort();
        }
    }
}
