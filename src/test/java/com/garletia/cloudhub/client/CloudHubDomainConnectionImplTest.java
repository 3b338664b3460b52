/*
 * Tests the per-domain connection against a fresh in-process stub that holds one undeployed
 * application, shop, created before each test. It covers reading, updating and deleting the
 * application, deploying from a file or a stream, and waiting for status changes or timing out. It
 * also covers filtering and downloading the log, and tenant paging, updates, certificates and
 * deletion. Every call goes through the connection returned by connectWithDomain, so these tests
 * also depend on it taking over the parent's URL, client and credentials.
 */
package com.garletia.cloudhub.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.garletia.ch.rest.model.Tenant;
import com.garletia.ch.rest.model.TenantResults;
import com.garletia.cloudhub.stub.CloudHubStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudHubDomainConnectionImplTest
{
    /**
     * Deletes the archive file that the deploy test writes, after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private CloudHubDomainConnectionI domain;

    @Before
    public void startServerWithApplication() throws IOException
    {
        server = CloudHubStub.start(0);
        // The URL has no trailing slash here, unlike in the other test, so both forms are used.
        CloudHubConnectionI connection = new CloudHubConnectionImpl("http://localhost:" + server.getAddress().getPort(), "alice", "secret", null, false);
        connection.createApplication(CloudHubConnectionImplTest.application("shop"));
        domain = connection.connectWithDomain("shop");
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void retrievesUpdatesAndDeletesTheApplication()
    {
        assertEquals(ApplicationStatus.UNDEPLOYED, domain.retrieveApplicationStatus());
        ApplicationUpdateInfo update = new ApplicationUpdateInfo();
        update.setProperties(Collections.singletonMap("env", "prod"));
        assertEquals("prod", domain.updateApplication(update).getProperties().get("env"));
        assertEquals("prod", domain.retrieveApplication().getProperties().get("env"));
        domain.deleteApplication();
        // The stub answers 404 for a deleted application, and retrieveApplication turns that into
        // null.
        assertNull(domain.retrieveApplication());
    }

    @Test
    public void deploysAFileThenStopsAndStartsItWaiting() throws IOException
    {
        File archive = folder.newFile("shop.zip");
        Files.write(archive.toPath(), "archive".getBytes(StandardCharsets.UTF_8));
        // The stub marks the application started on deploy. With an archive present, both status
        // changes below take effect at once, so each wait ends after its first poll.
        domain.deployApplication(archive, archive.length());
        assertEquals(ApplicationStatus.STARTED, domain.retrieveApplicationStatus());
        domain.updateApplicationStatus(change(ApplicationStatus.UNDEPLOYED), 5000);
        assertEquals(ApplicationStatus.UNDEPLOYED, domain.retrieveApplicationStatus());
        domain.updateApplicationStatus(change(ApplicationStatus.STARTED), 5000);
        assertEquals(ApplicationStatus.STARTED, domain.retrieveApplicationStatus());
    }

    @Test
    public void givesUpWaitingWhenTheStatusIsNotReachedInTime()
    {
        try
        {
            // With nothing deployed, the stub holds the application at DEPLOYING. Polling every
            // 500 ms therefore never sees STARTED, and the call throws once 300 ms have passed.
            domain.updateApplicationStatus(change(ApplicationStatus.STARTED), 300);
            fail();
        }
        catch (CloudHubException e)
        {
            assertEquals(ApplicationStatus.DEPLOYING, domain.retrieveApplicationStatus());
        }
    }

    @Test
    public void filtersAndDownloadsTheLog() throws IOException
    {
        // Ten bytes are available but only the given size, 4, is read and sent, as the log line
        // below shows. The search filter leaves out the creation line.
        domain.deployApplication(new ByteArrayInputStream(new byte[10]), 4);
        Map<String, String> filter = Collections.singletonMap("search", "Deployed");
        List<String> lines = domain.retrieveApplicationLog(filter).getData();
        assertEquals(Collections.singletonList("Deployed 4 bytes: shop"), lines);
        // The downloaded temp file holds the same filtered lines, one per line, in UTF-8.
        assertEquals(lines, Files.readAllLines(domain.downloadApplicationLog(filter).toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void managesTenantsAndTheirCertificates() throws IOException
    {
        Tenant beta = domain.createTenant(tenant("beta"));
        Tenant alpha = domain.createTenant(tenant("alpha"));
        Tenant gamma = domain.createTenant(tenant("gamma"));
        // Sorted by name in descending order the tenants are gamma, beta and alpha. Offset 1 with
        // limit 2 gives beta then alpha, while the total counts all three.
        TenantResults page = domain.retrieveTenants(2, 1, "name", false);
        assertEquals(3, page.getTotal());
        assertEquals(beta.getId(), page.getData().get(0).getId());
        assertEquals(alpha.getId(), page.getData().get(1).getId());

        alpha.setName("alef");
        domain.updateTenant(alpha);
        assertEquals("alef", domain.retrieveTenant(alpha.getId()).getName());

        // Certificates exist from the moment a tenant is created, so the stream has at least one
        // byte.
        assertNotEquals(-1, domain.retrieveTenantClientCertificates(beta.getId()).read());
        domain.deleteTenantClientCertificates(beta.getId());
        try
        {
            // Once removed, the tenant's certificates answer 404 even though the tenant itself
            // remains.
            domain.retrieveTenantClientCertificates(beta.getId());
            fail();
        }
        catch (CloudHubException e)
        {
            assertEquals("404", e.getStatus());
        }

        domain.deleteTenant(gamma.getId());
        assertEquals(2, domain.retrieveTenants(null, null, null, null).getTotal());
        // Removes the other two tenants in one request, with the ids sent as a JSON list.
        domain.deleteTenants(Arrays.asList(alpha.getId(), beta.getId()));
        assertEquals(0, domain.retrieveTenants(null, null, null, null).getTotal());
    }

    private static ApplicationStatusChange change(ApplicationStatus status)
    {
        ApplicationStatusChange change = new ApplicationStatusChange();
        change.setStatus(status);
        return change;
    }

    private static Tenant tenant(String name)
    {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        return tenant;
    }
}
