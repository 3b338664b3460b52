package com.garletia.cloudhub.client;

import com.garletia.ch.rest.model.Account;
import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.Notification;
import com.garletia.ch.rest.model.NotificationResults;
import com.garletia.cloudhub.client.annotation.Component;
import com.garletia.cloudhub.client.annotation.UsedBy;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 *     Provides access to CloudHub API.
 * </p>
 * <p>
 *     The options for creating this objects are under {@code use domain} and {@code not using domain} sections.
 * </p>
 */
public interface CloudHubConnectionI
{
    /**
     * Base URL of the CloudHub service; in the implementation it always ends with a slash, and
     * "api/" is appended to it for every request.
     */
    String getUrl();

    String getUsername();

    String getPassword();

    /**
     * Milliseconds passed to the HTTP client; the implementation's shorter username/password
     * constructor passes 0.
     */
    Integer getReadTimeout();

    Integer getConnectionTimeout();

    /**
     * Only set for connections created with an access token; null for username/password and
     * API-token connections.
     */
    String getAccessToken();

    /**
     * Sent as the X-ANYPNT-ENV-ID header only when token authentication is used and this is not
     * null.
     */
    String getEnvironmentId();

    /**
     * True for connections built from an access token; it decides the default URL and which
     * authorization header is sent.
     */
    boolean isCsAuthentication();

    /* NOT USING DOMAIN */

    CloudHubConnectionI createConnection(String url, String username, String password, String environment, Integer readTimeout, Integer connectionTimeout);

    /* USING DOMAIN */

    /**
     * Creates an connection using a domain.
     *
     * @param domain the domain to use when creating the connection.
     * @return a new connection using that domain.
     */
    @UsedBy(Component.STUDIO)
    CloudHubDomainConnectionI connectWithDomain(String domain);

    /* ACCOUNT */

    /**
     * Retrieves account information.
     *
     * @return the account information.
     * @throws com.garletia.cloudhub.client.CloudHubException if the request failed.
     */
    @UsedBy(Component.STUDIO)
    Account retrieveAccount() throws CloudHubException;

    /* APPLICATION */

    /**
     * Checks if the domain is available.
     *
     * @param domain the domain to check availability.
     * @return true if the domain is available, false otherwise.
     * @throws CloudHubException if the request failed.
     */
    @UsedBy({Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN})
    boolean isDomainAvailable(String domain) throws CloudHubException;

    /**
     * Retrieves the list of existing applications.
     *
     * @return the list of applications.
     * @throws CloudHubException if the request failed.
     */
    @UsedBy(Component.STUDIO)
    Collection<Application> retrieveApplications() throws CloudHubException;

    /**
     * Creates an application with the information received.
     *
     * @param application the information for creating the application.
     * @return the application created.
     * @throws CloudHubException if the request failed.
     */
    @UsedBy({Component.STUDIO, Component.DEPLOY_MAVEN_PLUGIN})
    Application createApplication(Application application) throws CloudHubException;

    /* NOTIFICATIONS */

    /**
     * Retrieves the notifications
     *
     * @param domain the associated application domain
     * @param tenantId the associated tenant id
     * @param limit the maximum number of notifications to return
     * @param offset the offset of the results
     * @param status the filter by status
     * @param search the filter by message
     * @return the notification results, contains summary and the notification
     * @throws CloudHubException if the request failed
     */
    NotificationResults retrieveNotifications(String domain, String tenantId, Integer limit, Integer offset, Notification.NotificationStatus status, String search) throws CloudHubException;

    /**
     * The id is appended to the notifications path; an empty id addresses the notifications
     * collection itself.
     */
    Notification retrieveNotification(String notificationId) throws CloudHubException;

    /**
     * The returned notification carries only the id taken from the last path segment of the
     * Location header, not the full server state.
     */
    Notification createNotification(Notification notification) throws CloudHubException;

    /**
     * Changes the status of every notification for the domain, narrowed to one tenant when
     * tenantId is not null; the server must answer 204 or an exception is thrown.
     */
    void updateNotificationsStatus(String domain, String tenantId, Notification.NotificationStatus status) throws CloudHubException;

    /**
     * Fails with a CloudHubException unless the server answers 204 No Content.
     */
    void updateNotificationStatus(String notificationId, Notification.NotificationStatus status) throws CloudHubException;

    /* APPLICATION TEMPLATES */

    /**
     * Retrieves the list of supported Mule versions.
     *
     * @return the list of supported versions.
     *
     * @throws CloudHubException if the request failed.
     */
    @UsedBy(Component.STUDIO)
    List<String> getSupportedMuleVersions() throws CloudHubException;

}
