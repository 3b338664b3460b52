/*
 * Declares the operations of a CloudHub connection bound to one application domain, on top of the
 * account-level operations it inherits from CloudHubConnectionI. Instances come from
 * CloudHubConnectionImpl.connectWithDomain, which throws IllegalArgumentException for a null or
 * blank domain and otherwise passes the parent connection, plus a true flag when it uses
 * access-token authentication. Methods cover application management and tenant management, and
 * each declares CloudHubException for failures.
 */
package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.garletia.ch.rest.model.LogResults;
import com.garletia.ch.rest.model.Tenant;
import com.garletia.ch.rest.model.TenantResults;
import com.garletia.cloudhub.client.annotation.Component;
import com.garletia.cloudhub.client.annotation.UsedBy;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Provides access to CloudHub API for a application.
 * </p>
 * <p>
 * To create a connection use {@link CloudHubConnectionImpl#connectWithDomain(String)}.
 * </p>
 */
public interface CloudHubDomainConnectionI extends CloudHubConnectionI
{
    /**
     * connectWithDomain hands this value to the new connection only after checking that it is not
     * blank, so every operation below works against that one domain.
     */
    public String getDomain();



    /**
     * Retrieves the application associated with this connection.
     *
     * @return the application associated with this connection or null if not exists.
     * @throws CloudHubException if a CloudHub connection problem occurs
     */
    @UsedBy(Component.STUDIO)
    public Application retrieveApplication() throws CloudHubException;

    /* APPLICATION MANAGEMENT */

    public ApplicationStatus retrieveApplicationStatus() throws CloudHubException;

    /**
     * Filters are passed as string pairs, so callers supply every value as text.
     */
    public LogResults retrieveApplicationLog(Map<String, String> filterParams) throws CloudHubException;

    public File downloadApplicationLog(final Map<String, String> filterParams) throws CloudHubException;

    /**
     * Takes the archive as a stream, with its length as a long; the overload below takes a File
     * instead.
     */
    public void deployApplication(InputStream inputStream, long size) throws CloudHubException;

    @UsedBy({Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN})
    public void deployApplication(File file, long size) throws CloudHubException;

    @UsedBy({Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN})
    public Application updateApplication(final ApplicationUpdateInfo appUpdateInfo) throws CloudHubException;

    /**
     * Besides the requested change, takes a timeout given as a long.
     */
    @UsedBy(Component.DEPLOY_MAVEN_PLUGIN)
    public void updateApplicationStatus(final ApplicationStatusChange statusChange, long timeout) throws CloudHubException;

    public void deleteApplication() throws CloudHubException;

    /* TENANTS */

    public TenantResults retrieveTenants(final Integer limit, final Integer offset, final String sortField, final Boolean sortAscending) throws CloudHubException;

    /**
     * Tenants are addressed by a String id, as in the lookups and deletes below.
     */
    public Tenant retrieveTenant(String tenantId) throws CloudHubException;

    /**
     * Certificates come back as a raw InputStream, which the caller reads and then closes.
     */
    public InputStream retrieveTenantClientCertificates(String tenantId) throws CloudHubException;

    public Tenant createTenant(final Tenant updatedTenant) throws CloudHubException;

    public Tenant updateTenant(final Tenant updatedTenant) throws CloudHubException;

    public void deleteTenant(final String tenantId) throws CloudHubException;

    /**
     * Deletes several tenants in one call from a list of ids.
     */
    public void deleteTenants(final List<String> tenantIds) throws CloudHubException;

    public void deleteTenantClientCertificates(final String tenantId) throws CloudHubException;


}
