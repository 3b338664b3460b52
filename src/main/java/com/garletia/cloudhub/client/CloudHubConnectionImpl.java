package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Account;
import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.DomainStatus;
import com.garletia.ch.rest.model.Notification;
import com.garletia.ch.rest.model.NotificationResults;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.core.util.Base64;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     Provides access to CloudHub API.
 * </p>
 *
 */
public class CloudHubConnectionImpl implements CloudHubConnectionI
{

    protected Logger logger = LoggerFactory.getLogger(CloudHubConnectionImpl.class);

    /**
     * Default base URL for username/password and API-token connections when no URL is given.
     */
    @Deprecated
    public static final String DEFAULT_URL = "https://cloudhub.io/";
    /**
     * Default base URL for access-token connections when no URL is given.
     */
    public static final String NEW_DEFAULT_URL = "https://anypoint.garletia.com/cloudhub/";
    protected String url;
    protected Client client;
    protected String username;
    protected String password;
    /**
     * Non-null only when no username was given; it switches authorization to the
     * X-ION-Authenticate header.
     */
    protected String apiToken;
    protected Integer connectionTimeout;
    protected Integer readTimeout;

    protected String accessToken;
    protected String environmentId;
    protected boolean csAuthentication = false;


    /**
     * Sets the base url, falling back to the default one when blank, and creates the HTTP client.
     */
    protected void init(String url, boolean debug)
    {
        // csAuthentication must already be set before this runs, because it chooses the default
        // URL.
        if (StringUtils.isBlank(url))
        {
            if (csAuthentication)
                this.url = NEW_DEFAULT_URL;
            else
                this.url = DEFAULT_URL;
        }
        else
        {
            this.url = url.endsWith("/") ? url : url + "/";
        }
        client = Client.create(getClientConfig());
        // Jersey uses these as milliseconds; the access-token constructors never set the timeouts,
        // so they stay null here.
        client.setConnectTimeout(connectionTimeout);
        client.setReadTimeout(readTimeout);
        if (debug)
        {
            client.addFilter(new LoggingFilter());
        }
    }

    /**
     * Only for subclasses that do initialization by themselves.
     */
    protected CloudHubConnectionImpl()
    {
    }

    /**
     * Creates a connection to CloudHub with a specific {@code username} and {@code password}.
     * If no username is given, the {@code cloudhub.api.token} or {@code ion.api.token} property is used
     * for communicating with CloudHub.
     *
     * @param url         the url to connect to CloudHub, {@link #DEFAULT_URL} if blank
     * @param username    the username to be use in the connection.
     * @param password    the password of the user.
     * @param environment the environment appended to the username, if not blank.
     * @param debug       used for enabling the debugging support.
     */
    public CloudHubConnectionImpl(String url, String username, String password, String environment, boolean debug)
    {
        this(url, username, password, environment, 0, 0, debug);
    }

    /**
     * Creates a connection to CloudHub with a specific {@code username} and {@code password}.
     * If no username is given, the {@code cloudhub.api.token} or {@code ion.api.token} property is used
     * for communicating with CloudHub.
     *
     * @param url      the url to connect to CloudHub, {@link #DEFAULT_URL} if blank
     * @param username the username to be use in the connection.
     * @param password the password of the user.
     * @param env      the environment appended to the username, if not blank.
     * @param debug    used for enabling the debugging support.
     */
    public CloudHubConnectionImpl(String url, String username, String password, String env, Integer readTimeout, Integer connectionTimeout, boolean debug)
    {
        // without a username, fall back to an API token from the system properties
        if (StringUtils.isBlank(username))
        {
            // cloudhub.api.token takes precedence; ion.api.token is read only when the first
            // property is absent.
            apiToken = (System.getProperty("cloudhub.api.token") != null) ? System.getProperty("cloudhub.api.token") : System.getProperty("ion.api.token");
            Validate.notNull(apiToken, "apiToken can not be null if username was not provided");
            logger.debug("Using CloudHub token authentication.");
        }
        else
        {
            // Only null is rejected; an empty password is still accepted.
            Validate.notNull(password, "Password can not be null if username is provided.");

            logger.debug("Using CloudHub username/password authentication because the username is set.");
        }
        // Environment is appended as "user@env", for example "alice" with "dev" gives "alice@dev",
        // and this combined value is what goes into Basic authentication.
        this.username = StringUtils.isNotBlank(env) ? username + '@' + env : username;
        this.password = password;
        this.readTimeout = readTimeout;
        this.connectionTimeout = connectionTimeout;

        // Must run last so that the timeouts are already assigned when the client is configured.
        init(url, debug);
    }

    /**
     * Creates a connection to CloudHub with a specific {@code accessToken}.
     *
     * @param url         the url to connect to CloudHub, {@link #NEW_DEFAULT_URL} if blank
     * @param accessToken the token for accessing to the CloudHub service
     * @param debug       used for enabling the debugging support.
     */
    public CloudHubConnectionImpl(String url, String accessToken, boolean debug)
    {
        // Must be set before init so that the blank-URL default is NEW_DEFAULT_URL.
        csAuthentication = true;
        this.accessToken = accessToken;
        init(url, debug);
    }

    /**
     * Like the access-token constructor, but every request also carries the environment id header.
     */
    public CloudHubConnectionImpl(String url, String accessToken, String environmentId, boolean debug)
    {
        csAuthentication = true;
        this.accessToken = accessToken;
        this.environmentId = environmentId;
        init(url, debug);
    }

    @Override
    public CloudHubConnectionI createConnection(final String url, final String username, final String password, final String environment, Integer readTimeout, Integer connectionTimeout)
    {
        // Always builds a username/password connection with debugging off, whatever kind this
        // connection is.
        return new CloudHubConnectionImpl(url, username, password, environment, readTimeout, connectionTimeout, false);
    }


    @Override
    public CloudHubDomainConnectionI connectWithDomain(String domain)
    {
        // establish a connection with domain or fail if the domain is blank
        if (!StringUtils.isBlank(domain))
        {
            // Domain connections keep the authentication mode of this connection.
            if (csAuthentication)
                return new CloudHubDomainConnectionImpl(this, true, domain);
            else
                return new CloudHubDomainConnectionImpl(this, domain);
        }
        throw new IllegalArgumentException("Domain must not be null or empty");
    }

    /**
     * Retrieves account information.
     *
     * @return the account information.
     * @throws com.garletia.cloudhub.client.CloudHubException if the request failed.
     */
    public Account retrieveAccount() throws CloudHubException
    {
        WebResource.Builder builder = createBuilder("account/").type(MediaType.APPLICATION_JSON_TYPE);

        // executing the request
        ClientResponse clientResponse = builder.get(ClientResponse.class);

        // if ok return
        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
        {
            return clientResponse.getEntity(Account.class);
        }
        // other case return error
        throw buildException(clientResponse);

    }


    /**
     * Checks if the domain is available.
     *
     * @param domain the domain to check availability.
     * @return true if the domain is available, false otherwise.
     * @throws CloudHubException if the request failed.
     */
    public boolean isDomainAvailable(String domain) throws CloudHubException
    {
        // building the request
        WebResource.Builder builder = createBuilder("applications/domains/" + domain);
        // excecuting the request
        ClientResponse clientResponse = builder.get(ClientResponse.class);

        // if ok return
        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
        {
            // Only an OK response is read; any other status becomes a CloudHubException rather
            // than false.
            return clientResponse.getEntity(DomainStatus.class).isAvailable();
        }
        // other case return error
        else
        {
            throw buildException(clientResponse);
        }
    }

    /**
     * Retrieves the list of existing applications.
     *
     * @return the list of applications.
     * @throws CloudHubException if the request failed.
     */
    public Collection<Application> retrieveApplications()
    {
        ClientResponse clientResponse = createApplicationBuilder("").get(ClientResponse.class);

        // if OK we are done!
        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
        {
            return clientResponse.getEntity(new GenericType<Collection<Application>>() {});
        }
        // other case error
        throw buildException(clientResponse);
    }

    /**
     * Creates an application with the information received.
     *
     * @param application the information for creating the application.
     * @return the application created.
     * @throws CloudHubException if the request failed.
     */
    public Application createApplication(Application application) throws CloudHubException
    {
        // check if the domain is available
        if (this.isDomainAvailable(application.getDomain()))
        {
            // Availability is checked by a separate earlier request, so another client can still
            // take the domain in between; that case shows up here as a non-201 error.
            ClientResponse clientResponse = createApplicationBuilder("").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, application);
            // if OK return
            if (ClientResponse.Status.CREATED.equals(clientResponse.getClientResponseStatus()))
            {
                return clientResponse.getEntity(Application.class);
            }
            // other case return error
            else
            {
                throw buildException(clientResponse);
            }
        }
        // the domain is conflicting with other application
        else
        {
            // Reports an unavailable domain with status code 409 without sending the create
            // request.
            throw new CloudHubException("The application's domain is not available", String.valueOf(ClientResponse.Status.CONFLICT.getStatusCode()));
        }

    }


    @Override
    public NotificationResults retrieveNotifications(String domain, String tenantId, Integer limit, Integer offset, Notification.NotificationStatus status, String search) throws CloudHubException
    {
        Validate.notNull(domain, "The domain can not be null");

        // The leading slash here differs from "notifications/" used elsewhere; the path is added
        // through WebResource.path.
        WebResource ws = createResource("/notifications");
        ws = ws.queryParam("domain", domain);
        if (tenantId != null)
            ws = ws.queryParam("tenantId", tenantId);
        if (limit != null)
            ws = ws.queryParam("limit", String.valueOf(limit));
        if (offset != null)
            ws = ws.queryParam("offset", String.valueOf(offset));
        if (status != null)
            ws = ws.queryParam("status", status.toString());
        if (search != null)
            ws = ws.queryParam("search", search);

        WebResource.Builder builder = authorizeResource(ws).type(MediaType.APPLICATION_JSON_TYPE);

        ClientResponse clientResponse = builder.get(ClientResponse.class);

        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
            return clientResponse.getEntity(NotificationResults.class);
        else
            throw buildException(clientResponse);
    }

    @Override
    public Notification retrieveNotification(String notificationId) throws CloudHubException
    {
        WebResource.Builder builder = createNotificationBuilder(notificationId).type(MediaType.APPLICATION_JSON_TYPE);
        ClientResponse clientResponse = builder.get(ClientResponse.class);
        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
            return clientResponse.getEntity(Notification.class);
        else
            throw buildException(clientResponse);
    }

    @Override
    public Notification createNotification(Notification notification) throws CloudHubException
    {
        ClientResponse clientResponse = createNotificationBuilder("").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, notification);
        if (ClientResponse.Status.CREATED.equals(clientResponse.getClientResponseStatus()))
        {
            URI uri = clientResponse.getLocation();
            // Takes the last path segment of Location as the id; for example
            // "/api/notifications/abc" gives "abc". A response without a Location header fails
            // here with a NullPointerException.
            return new Notification(uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1, uri.getPath().length()));
        }
        else
            throw buildException(clientResponse);
    }

    @Override
    public void updateNotificationsStatus(String domain, String tenantId, Notification.NotificationStatus status) throws CloudHubException
    {
        Validate.notNull(domain, "The domain can not be null");
        Validate.notNull(status, "The status can not be null");

        WebResource ws = createResource("notifications/").queryParam("domain", domain);

        if (tenantId != null)
            ws = ws.queryParam("tenantId", tenantId);

        WebResource.Builder builder = authorizeResource(ws).type(MediaType.APPLICATION_JSON_TYPE);

        // The status enum is sent as the PUT body, and only a 204 counts as success.
        ClientResponse clientResponse = builder.put(ClientResponse.class, status);
        if (!ClientResponse.Status.NO_CONTENT.equals(clientResponse.getClientResponseStatus()))
            throw buildException(clientResponse);
    }

    @Override
    public void updateNotificationStatus(String notificationId, Notification.NotificationStatus status) throws CloudHubException
    {
        ClientResponse clientResponse = createNotificationBuilder(notificationId).type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, status);
        if (!ClientResponse.Status.NO_CONTENT.equals(clientResponse.getClientResponseStatus()))
            throw buildException(clientResponse);
    }

    public List<String> getSupportedMuleVersions() throws CloudHubException
    {
        ClientResponse clientResponse = createApplicationBuilder("supportedMuleVersions").get(ClientResponse.class);

        if (ClientResponse.Status.OK.equals(clientResponse.getClientResponseStatus()))
            return clientResponse.getEntity(List.class);
        else
            throw buildException(clientResponse);
    }


    /**
     * Create the client configuration.
     * It includes a custom object mapper.
     *
     * @return The client configuration
     */
    private ClientConfig getClientConfig()
    {
        final ClientConfig clientConfig = new DefaultClientConfig();
        // Enables Jersey's POJO JSON mapping so that model classes are serialized and deserialized
        // directly.
        clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        // Set the custom JSON object mapper to support custom objects
        clientConfig.getClasses().add(JacksonJsonProvider.class);
        final ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored so that new server fields do not break deserialization.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final JacksonJsonProvider jsonProvider = new JacksonJsonProvider(mapper);
        // Registered as a singleton so this configured mapper is used instead of a default
        // provider instance.
        clientConfig.getSingletons().add(jsonProvider);
        return clientConfig;
    }

    protected WebResource.Builder createBuilder(final String path)
    {
        final WebResource resource = createResource(path);
        return authorizeResource(resource);
    }

    protected WebResource.Builder authorizeResource(final WebResource pathResource)
    {
        WebResource.Builder builder;
        // Precedence is access token, then Basic username/password when no apiToken is set, then
        // the X-ION-Authenticate API token.
        if (csAuthentication)
        {
            if (environmentId != null)
                builder = pathResource.header("Authorization", "Bearer " + accessToken).header("X-ANYPNT-ENV-ID", environmentId);
            else
                builder = pathResource.header("Authorization", "Bearer " + accessToken);
        }
        else
        {
            // Credentials are Base64-encoded "user:password", with the username already including
            // any "@env" suffix.
            if (apiToken == null)
                builder = pathResource.header("Authorization", "Basic " + new String(Base64.encode(username + ':' + password), Charset.forName("ASCII")));
            else
                builder = pathResource.header("X-ION-Authenticate", apiToken);
        }
        return builder;
    }

    /**
     * Creates the base resouce with a parameterizable path.
     *
     * @param path the path that belongs to /api.
     * @return the resource object.
     */
    protected WebResource createResource(final String path)
    {
        // Every path is resolved under "<url>api/".
        return client.resource(url + "api/").path(path);
    }

    /**
     * Creates a application request builder.
     *
     * @param path the path that belogns to /applications
     * @return the request builder.
     */
    protected final WebResource.Builder createApplicationBuilder(String path)
    {
        return createBuilder("applications/" + path);
    }

    /**
     * Creates a notification request builder.
     *
     * @param path the path that belogns to /notifications
     * @return the request builder.
     */
    protected final WebResource.Builder createNotificationBuilder(String path)
    {
        return createBuilder("notifications/" + path);
    }


    /**
     * An object mapper than ignores null values for not including them in the messages sent to CloudHub.
     */
    public static class ObjectMapper extends org.codehaus.jackson.map.ObjectMapper
    {
        public ObjectMapper()
        {
            // Null fields are left out of the JSON sent, so unset model properties are not
            // transmitted as explicit nulls.
            this.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        }
    }

    /**
     * Builds the {@link CloudHubException} that is returned in case of errors.
     *
     * @param clientResponse the client response object.
     * @return the build error.
     * @throws CloudHubException
     */
    protected CloudHubException buildException(final ClientResponse clientResponse) throws CloudHubException
    {
        String message = "";
        // Both the numeric status and the message are kept; the status goes into the exception as
        // a string.
        int status = clientResponse.getStatus();
        if (ClientResponse.Status.BAD_REQUEST.equals(clientResponse.getClientResponseStatus()))
        {
            // Only for 400 responses is the body read as the message; other statuses use the
            // reason phrase.
            message = clientResponse.getEntity(String.class);
        }
        else
        {
            // Other statuses use the reason phrase, left empty for a status code Jersey does not
            // know; the unread body is closed so that the connection is released.
            if (clientResponse.getClientResponseStatus() != null)
                message = clientResponse.getClientResponseStatus().getReasonPhrase();
            clientResponse.close();
        }

        return new CloudHubException(message, String.valueOf(status));
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public String getUsername()
    {
        return username;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public Integer getReadTimeout()
    {
        return readTimeout;
    }

    @Override
    public Integer getConnectionTimeout()
    {
        return connectionTimeout;
    }

    @Override
    public String getEnvironmentId()
    {
        return environmentId;
    }

    @Override
    public String getAccessToken()
    {
        return accessToken;
    }

    @Override
    public boolean isCsAuthentication()
    {
        return csAuthentication;
    }

    public static void main(String[] args)
    {
        // Looked up on the context class loader, but the result is not used.
        String filePath = "dgw-5866bfb8-f0d0-43ff-a11a-4197e9309036b.zip";
        String csToken = "<access-token>";
        String domain = "dgw-e1e76e37-70f7-4a0b-93e9-62090ebde476";
        String environment = "<environment-id>";
        Thread.currentThread().getContextClassLoader().getResource(filePath);
        try
        {
            CloudHubConnectionI ch = new CloudHubConnectionImpl(System.getProperty("cloudhub.url", "https://staging.example/cloudhub/"), csToken, environment, false);
            Map<String, String> prop = new HashMap<String, String>();
            Application app = new Application();
            app.setSecureDataGatewayEnabled(false);
            app.setLoggingNgEnabled(true);
            app.setMonitoringAutoRestart(true);
            app.setDomain(domain);
            app.setProperties(prop);
            ch.createApplication(app);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
