/*
 * Tests the account-level connection against an in-process stub server that is started fresh for
 * each test, so no state survives between tests. It covers authentication by password, by
 * API-token property or by access token, domain availability and application creation, the list of
 * supported versions, and notification search, paging and status updates. It also checks how
 * failed responses become a CloudHubException with a status and a message. Several checks go
 * through connectWithDomain, so they also depend on the domain connection taking over its parent's
 * credentials.
 */
package com.garletia.cloudhub.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.Notification;
import com.garletia.ch.rest.model.Notification.NotificationStatus;
import com.garletia.ch.rest.model.NotificationResults;
import com.garletia.cloudhub.stub.CloudHubStub;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloudHubConnectionImplTest
{
    private HttpServer server;
    private String url;
    private CloudHubConnectionI connection;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which is then read back from the server
        // address.
        server = CloudHubStub.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        connection = new CloudHubConnectionImpl(url, "alice", "secret", "dev", false);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        // Without this, the token property set in one test would leak into the tests that follow.
        System.clearProperty("cloudhub.api.token");
    }

    @Test
    public void authenticatesWithPasswordApiTokenOrAccessToken()
    {
        connection.createApplication(application("shop"));
        // The stub answers with the name or token it was sent, so alice@dev pins how the client
        // combines the user name with the fourth constructor argument.
        assertAuthenticatesAs("alice@dev", connection);
        assertAuthenticatesAs("bob", connection.createConnection(url, "bob", "pw", null, 5000, 5000));
        // With no user name, the constructor below takes its token from this property.
        System.setProperty("cloudhub.api.token", "api-token");
        assertAuthenticatesAs("api-token", new CloudHubConnectionImpl(url, null, null, null, false));
        assertAuthenticatesAs("access-token", new CloudHubConnectionImpl(url, "access-token", "env-1", false));
    }

    @Test(expected = NullPointerException.class)
    public void needsATokenPropertyWithoutUsername()
    {
        // An empty user name with the token property unset fails with a NullPointerException.
        new CloudHubConnectionImpl(url, "", null, null, false);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesABlankDomain()
    {
        connection.connectWithDomain(" ");
    }

    @Test
    public void createsAndListsApplicationsWhileTheirDomainIsFree()
    {
        assertTrue(connection.isDomainAvailable("shop"));
        assertEquals("shop", connection.createApplication(application("shop")).getDomain());
        assertFalse(connection.isDomainAvailable("shop"));
        assertEquals(1, connection.retrieveApplications().size());
        for (Application application : connection.retrieveApplications())
            assertEquals("shop", application.getDomain());
        try
        {
            // A second creation of the same domain is refused, and the exception carries the
            // status as the string 409.
            connection.createApplication(application("shop"));
            fail();
        }
        catch (CloudHubException e)
        {
            assertEquals("409", e.getStatus());
        }
    }

    @Test
    public void listsSupportedMuleVersions()
    {
        assertTrue(connection.getSupportedMuleVersions().contains("4.4.0"));
    }

    @Test
    public void createsSearchesAndUpdatesNotifications()
    {
        Notification disk = connection.createNotification(notification("tenant-1", "disk full"));
        Notification restart = connection.createNotification(notification(null, "restarted"));
        assertEquals("disk full", connection.retrieveNotification(disk.getId()).getMessage());

        // Of the two unread notifications, only the first has tenant-1 and contains disk, so the
        // total is 1.
        NotificationResults results = connection.retrieveNotifications("shop", "tenant-1", 10, 0, NotificationStatus.UNREAD, "disk");
        assertEquals(1, results.getTotal());
        assertEquals(disk.getId(), results.getData().get(0).getId());
        // Limit 1 at offset 1 skips the first notification in creation order, while the total
        // still counts both matches and not just the page.
        results = connection.retrieveNotifications("shop", null, 1, 1, null, null);
        assertEquals(2, results.getTotal());
        assertEquals(restart.getId(), results.getData().get(0).getId());

        connection.updateNotificationStatus(disk.getId(), NotificationStatus.READ);
        assertEquals(NotificationStatus.READ, connection.retrieveNotification(disk.getId()).getStatus());
        assertEquals(1, connection.retrieveNotifications("shop", null, null, null, null, null).getUnread());
        // Marks every notification of the domain read in one call, with no tenant restriction, so
        // the unread count drops from 1 to 0.
        connection.updateNotificationsStatus("shop", null, NotificationStatus.READ);
        assertEquals(0, connection.retrieveNotifications("shop", null, null, null, null, null).getUnread());
    }

    @Test
    public void reportsTheBodyOfABadRequestAndTheReasonOfOtherFailures()
    {
        try
        {
            connection.createNotification(new Notification());
            fail();
        }
        catch (CloudHubException e)
        {
            assertEquals("400", e.getStatus());
            assertEquals("The notification needs a domain", e.getMessage());
        }
        try
        {
            // Here the message is the HTTP reason phrase rather than the stub's body, whereas the
            // 400 above carries the body.
            connection.retrieveNotification("missing");
            fail();
        }
        catch (CloudHubException e)
        {
            assertEquals("404", e.getStatus());
            assertEquals("Not Found", e.getMessage());
        }
    }

    /**
     * Checks the account on the connection and on a domain connection made from it. The last check
     * needs the shop application that the calling test created earlier.
     */
    private static void assertAuthenticatesAs(String name, CloudHubConnectionI connection)
    {
        assertEquals(name, connection.retrieveAccount().getUsername());
        assertEquals(name, connection.connectWithDomain("shop").retrieveAccount().getUsername());
        assertEquals("shop", connection.connectWithDomain("shop").retrieveApplication().getDomain());
    }

    /**
     * Package-private so that the domain connection test can create its application with it.
     */
    static Application application(String domain)
    {
        Application application = new Application();
        application.setDomain(domain);
        return application;
    }

    private static Notification notification(String tenantId, String message)
    {
        Notification notification = new Notification();
        notification.setDomain("shop");
        notification.setTenantId(tenantId);
        notification.setMessage(message);
        return notification;
    }
}
