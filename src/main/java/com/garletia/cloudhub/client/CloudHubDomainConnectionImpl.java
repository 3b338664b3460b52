package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.garletia.ch.rest.model.LogResults;
import com.garletia.ch.rest.model.Tenant;
import com.garletia.ch.rest.model.TenantResults;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * <p>
 *     Provides access to CloudHub API for the application of one domain.
 * </p>
 * <p>
 *     Created by {@link CloudHubConnectionImpl#connectWithDomain(String)}; it sends every request
 *     through the HTTP client of the connection it comes from, authenticated the same way.
 * </p>
 */
public class CloudHubDomainConnectionImpl extends CloudHubConnectionImpl implements CloudHubDomainConnectionI
{

    /**
     * Milliseconds between two status requests while a status change is awaited.
     */
    private static final long STATUS_POLL_INTERVAL = 500;

    /**
     * Joined into every request path as it is; connectWithDomain refuses a blank one.
     */
    private final String domain;

    /**
     * Creates a connection to the domain with the username/password or API token of {@code parent}.
     *
     * @param parent the connection that this one takes its URL, client, credentials and timeouts from.
     * @param domain the domain of the application.
     */
    public CloudHubDomainConnectionImpl(final CloudHubConnectionImpl parent, final String domain)
    {
        // Copies the password or API-token credentials and the timeouts, but not the access token
        // or environment id; the other constructor does the reverse.
        this.domain = domain;
        url = parent.url;
        client = parent.client;
        username = parent.username;
        password = parent.password;
        apiToken = parent.apiToken;
        readTimeout = parent.readTimeout;
        connectionTimeout = parent.connectionTimeout;
    }

    /**
     * Creates a connection to the domain with the access token and environment id of {@code parent}.
     *
     * @param parent            the connection that this one takes its URL, client and token from.
     * @param csAuthentication  whether the access token is used; true when called by {@code connectWithDomain}.
     * @param domain            the domain of the application.
     */
    public CloudHubDomainConnectionImpl(final CloudHubConnectionImpl parent, final boolean csAuthentication, final String domain)
    {
        this.domain = domain;
        // Unlike the other constructor, no username, password, API token or timeouts are copied
        // here.
        this.csAuthentication = csAuthentication;
        url = parent.url;
        client = parent.client;
        accessToken = parent.accessToken;
        environmentId = parent.environmentId;
    }

    @Override
    public String getDomain()
    {
        return domain;
    }

    @Override
    public Application retrieveApplication() throws CloudHubException
    {
        // An empty path addresses the application itself, as applications/<domain>/.
        ClientResponse clientResponse = createDomainBuilder("").get(ClientResponse.class);
        // A missing application gives null rather than an exception, so callers can test for
        // existence; the response is closed because its body is never read.
        if (ClientResponse.Status.NOT_FOUND.equals(clientResponse.getClientResponseStatus()))
        {
            clientResponse.close();
            return null;
        }
        return check(clientResponse, ClientResponse.Status.OK).getEntity(Application.class);
    }

    @Override
    public ApplicationStatus retrieveApplicationStatus() throws CloudHubException
    {
        return check(createDomainBuilder("status").get(ClientResponse.class), ClientResponse.Status.OK).getEntity(ApplicationStatus.class);
    }

    @Override
    public LogResults retrieveApplicationLog(final Map<String, String> filterParams) throws CloudHubException
    {
        // Each filter entry becomes a query parameter as given, e.g. search=Deployed; an empty map
        // sends none, and a null map throws.
        WebResource ws = createDomainResource("logs");
        for (Map.Entry<String, String> param : filterParams.entrySet())
            ws = ws.queryParam(param.getKey(), param.getValue());
        // Parameters are added before authorizing, because the request builder returned by
        // authorizeResource can no longer take query parameters.
        return check(authorizeResource(ws).get(ClientResponse.class), ClientResponse.Status.OK).getEntity(LogResults.class);
    }

    @Override
    public File downloadApplicationLog(final Map<String, String> filterParams) throws CloudHubException
    {
        // The whole filtered log is held in memory before it is written.
        final List<String> lines = retrieveApplicationLog(filterParams).getData();
        try
        {
            // Each call makes a new temporary file named cloudhub-<domain>…log; the caller owns it
            // and must delete it.
            final File file = File.createTempFile("cloudhub-" + domain, ".log");
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            return file;
        }
        catch (IOException e)
        {
            // The status is null because no HTTP response caused this failure.
            throw new CloudHubException("The log could not be written: " + e.getMessage(), null);
        }
    }

    @Override
    public void deployApplication(final InputStream inputStream, final long size) throws CloudHubException
    {
        // Exactly size bytes are sent: a longer stream is cut (the test sends 4 of 10 bytes), and
        // a shorter one fails in readFully with an EOF. A size above Integer.MAX_VALUE wraps in
        // this cast.
        final byte[] archive = new byte[(int) size];
        try
        {
            // The stream is not closed here; the File overload closes its own.
            new DataInputStream(inputStream).readFully(archive);
        }
        catch (IOException e)
        {
            throw new CloudHubException("The application could not be read: " + e.getMessage(), null);
        }
        // Only 204 counts as success; any other status becomes a CloudHubException through check.
        check(createDomainBuilder("deploy").type(MediaType.APPLICATION_OCTET_STREAM_TYPE).post(ClientResponse.class, archive), ClientResponse.Status.NO_CONTENT);
    }

    @Override
    public void deployApplication(final File file, final long size) throws CloudHubException
    {
        // try-with-resources closes the file even when the upload fails; a CloudHubException from
        // the upload passes through unwrapped.
        try (InputStream inputStream = new FileInputStream(file))
        {
            deployApplication(inputStream, size);
        }
        catch (IOException e)
        {
            throw new CloudHubException("The application could not be read: " + e.getMessage(), null);
        }
    }

    @Override
    public Application updateApplication(final ApplicationUpdateInfo appUpdateInfo) throws CloudHubException
    {
        // The server answers with the whole updated application, which is returned.
        return check(createDomainBuilder("").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, appUpdateInfo), ClientResponse.Status.OK).getEntity(Application.class);
    }

    @Override
    public void updateApplicationStatus(final ApplicationStatusChange statusChange, final long timeout) throws CloudHubException
    {
        // This only requests the change; the status is then polled because the application can
        // reach it later.
        check(createDomainBuilder("status").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, statusChange), ClientResponse.Status.NO_CONTENT);
        // Measured from after the request returns, so a timeout of 300 gives up about 300 ms after
        // the POST. A timeout of 0 or less allows one status check before throwing.
        final long deadline = System.currentTimeMillis() + timeout;
        // polls until the application reaches the wanted status or the time is up
        while (!statusChange.getStatus().equals(retrieveApplicationStatus()))
        {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                throw new CloudHubException("The application did not reach the status " + statusChange.getStatus() + " within " + timeout + " ms", null);
            try
            {
                // Sleeps at most the time left, so the last check falls near the deadline rather
                // than up to 500 ms after it.
                Thread.sleep(Math.min(left, STATUS_POLL_INTERVAL));
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so that callers further up still see it.
                Thread.currentThread().interrupt();
                throw new CloudHubException("Interrupted while waiting for the status " + statusChange.getStatus(), null);
            }
        }
    }

    @Override
    public void deleteApplication() throws CloudHubException
    {
        check(createDomainBuilder("").delete(ClientResponse.class), ClientResponse.Status.NO_CONTENT);
    }

    @Override
    public TenantResults retrieveTenants(final Integer limit, final Integer offset, final String sortField, final Boolean sortAscending) throws CloudHubException
    {
        // Only non-null arguments become query parameters; a null one leaves the choice to the
        // server.
        WebResource ws = createDomainResource("tenants");
        if (limit != null)
            ws = ws.queryParam("limit", String.valueOf(limit));
        if (offset != null)
            ws = ws.queryParam("offset", String.valueOf(offset));
        if (sortField != null)
            ws = ws.queryParam("sortField", sortField);
        if (sortAscending != null)
            ws = ws.queryParam("sortAscending", String.valueOf(sortAscending));
        return check(authorizeResource(ws).get(ClientResponse.class), ClientResponse.Status.OK).getEntity(TenantResults.class);
    }

    @Override
    public Tenant retrieveTenant(final String tenantId) throws CloudHubException
    {
        // tenantId is joined into the path as it is, so a null gives tenants/null.
        return check(createDomainBuilder("tenants/" + tenantId).get(ClientResponse.class), ClientResponse.Status.OK).getEntity(Tenant.class);
    }

    @Override
    public InputStream retrieveTenantClientCertificates(final String tenantId) throws CloudHubException
    {
        // The caller gets the open response stream and must close it to free the connection.
        return check(createDomainBuilder("tenants/" + tenantId + "/certificates").get(ClientResponse.class), ClientResponse.Status.OK).getEntity(InputStream.class);
    }

    @Override
    public Tenant createTenant(final Tenant updatedTenant) throws CloudHubException
    {
        // Success is 201 Created; the returned tenant carries the id the server gave it.
        return check(createDomainBuilder("tenants").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, updatedTenant), ClientResponse.Status.CREATED).getEntity(Tenant.class);
    }

    @Override
    public Tenant updateTenant(final Tenant updatedTenant) throws CloudHubException
    {
        // The id selects the tenant to change, so it must be set; a null id gives the path
        // tenants/null.
        return check(createDomainBuilder("tenants/" + updatedTenant.getId()).type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, updatedTenant), ClientResponse.Status.OK).getEntity(Tenant.class);
    }

    @Override
    public void deleteTenant(final String tenantId) throws CloudHubException
    {
        check(createDomainBuilder("tenants/" + tenantId).delete(ClientResponse.class), ClientResponse.Status.NO_CONTENT);
    }

    @Override
    public void deleteTenants(final List<String> tenantIds) throws CloudHubException
    {
        // The ids go as the JSON body of one DELETE on tenants, which removes all of them in a
        // single request.
        check(createDomainBuilder("tenants").type(MediaType.APPLICATION_JSON_TYPE).delete(ClientResponse.class, tenantIds), ClientResponse.Status.NO_CONTENT);
    }

    @Override
    public void deleteTenantClientCertificates(final String tenantId) throws CloudHubException
    {
        check(createDomainBuilder("tenants/" + tenantId + "/certificates").delete(ClientResponse.class), ClientResponse.Status.NO_CONTENT);
    }

    /**
     * Creates the resource of a path under this connection's application.
     *
     * @param path the path that belongs to /applications/&lt;domain&gt;
     * @return the resource object.
     */
    protected WebResource createDomainResource(final String path)
    {
        // path may be empty, which gives applications/<domain>/ with a trailing slash.
        return createResource("applications/" + domain + "/" + path);
    }

    /**
     * Creates an authorized request builder for a path under this connection's application.
     *
     * @param path the path that belongs to /applications/&lt;domain&gt;
     * @return the request builder.
     */
    protected WebResource.Builder createDomainBuilder(final String path)
    {
        return authorizeResource(createDomainResource(path));
    }

    /**
     * Returns the response when it has the expected status, or throws the error it carries.
     *
     * @param clientResponse the client response object.
     * @param expected       the status of a successful response.
     * @return the response.
     * @throws CloudHubException if the response has another status.
     */
    private ClientResponse check(final ClientResponse clientResponse, final ClientResponse.Status expected) throws CloudHubException
    {
        // Any status other than the expected one throws, including another 2xx code, e.g. 200
        // where 204 is expected.
        if (!expected.equals(clientResponse.getClientResponseStatus()))
            throw buildException(clientResponse);
        return clientResponse;
    }
}
