/*
 * A plain stand-in for the CloudHub server, which can't be had here: not the real service. It
 * keeps applications, archives, statuses, logs, notifications and tenants in memory and answers,
 * under /api/, the paths that the client in this project calls. Tests start it in-process; a
 * user can start it by hand with the port as the only argument.
 */
package com.garletia.cloudhub.stub;

import com.garletia.ch.rest.model.Account;
import com.garletia.ch.rest.model.Application;
import com.garletia.ch.rest.model.ApplicationStatus;
import com.garletia.ch.rest.model.ApplicationStatusChange;
import com.garletia.ch.rest.model.ApplicationUpdateInfo;
import com.garletia.ch.rest.model.DomainStatus;
import com.garletia.ch.rest.model.LogResults;
import com.garletia.ch.rest.model.Notification;
import com.garletia.ch.rest.model.NotificationResults;
import com.garletia.ch.rest.model.Tenant;
import com.garletia.ch.rest.model.TenantResults;
import com.garletia.cloudhub.client.CloudHubConnectionImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class CloudHubStub implements HttpHandler
{
    private final ObjectMapper mapper = new CloudHubConnectionImpl.ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Application> applications = new LinkedHashMap<String, Application>();
    private final Map<String, byte[]> archives = new HashMap<String, byte[]>();
    private final Map<String, List<String>> logs = new HashMap<String, List<String>>();
    private final Map<String, Notification> notifications = new LinkedHashMap<String, Notification>();
    private final Map<String, Map<String, Tenant>> tenants = new HashMap<String, Map<String, Tenant>>();
    private final Map<String, byte[]> certificates = new HashMap<String, byte[]>();
    private int lastId;

    /**
     * A request that the stand-in can't take; answered with its status and the reason as body.
     */
    private static class Refusal extends RuntimeException
    {
        private final int status;

        Refusal(final int status, final String reason)
        {
            super(reason);
            this.status = status;
        }
    }

    /**
     * Starts a stand-in on localhost; port 0 takes a free one.
     */
    public static HttpServer start(final int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", new CloudHubStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println("CloudHub stand-in at http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    @Override
    public synchronized void handle(final HttpExchange exchange) throws IOException
    {
        try
        {
            // This stub never verifies credentials, unlike CloudHub. It accepts any Authorization
            // or X-ION-Authenticate header, and the account it returns is just the Basic user name
            // or the token that was sent.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String apiToken = exchange.getRequestHeaders().getFirst("X-ION-Authenticate");
            if (auth == null && apiToken == null)
                throw new Refusal(401, "Authentication is required");
            if (auth == null)
                auth = apiToken;
            else if (auth.startsWith("Basic "))
                auth = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":")[0];
            else
                auth = auth.substring(auth.indexOf(' ') + 1);
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<String, String> query = new HashMap<String, String>();
            if (exchange.getRequestURI().getRawQuery() != null)
            {
                for (String param : exchange.getRequestURI().getRawQuery().split("&"))
                    query.put(URLDecoder.decode(param.split("=")[0], "UTF-8"), URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8"));
            }
            byte[] body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if (path[0].equals("account"))
            {
                Account account = new Account();
                account.setUsername(auth);
                send(exchange, 200, account);
            }
            else if (path[0].equals("notifications"))
                notifications(exchange, method, path.length > 1 ? path[1] : null, query, body);
            else if (!path[0].equals("applications"))
                throw new Refusal(404, "No such path");
            else if (path.length == 1)
                applications(exchange, method, body);
            else if (path[1].equals("domains") && path.length == 3)
            {
                DomainStatus status = new DomainStatus();
                status.setAvailable(!applications.containsKey(path[2]));
                send(exchange, 200, status);
            }
            else if (path[1].equals("supportedMuleVersions"))
                send(exchange, 200, Arrays.asList("3.9.5", "4.4.0", "4.6.0"));
            else
                application(exchange, method, path, query, body);
        }
        catch (Refusal e)
        {
            send(exchange, e.status, e.getMessage());
        }
        catch (JsonProcessingException e)
        {
            send(exchange, 400, e.getMessage());
        }
    }

    private void applications(final HttpExchange exchange, final String method, final byte[] body) throws IOException
    {
        if (method.equals("GET"))
        {
            send(exchange, 200, applications.values());
            return;
        }
        Application application = mapper.readValue(body, Application.class);
        if (application.getDomain() == null || application.getDomain().trim().isEmpty())
            throw new Refusal(400, "The application needs a domain");
        if (applications.containsKey(application.getDomain()))
            throw new Refusal(409, "The domain is taken");
        application.setStatus(ApplicationStatus.UNDEPLOYED);
        applications.put(application.getDomain(), application);
        logs.put(application.getDomain(), new ArrayList<String>());
        tenants.put(application.getDomain(), new LinkedHashMap<String, Tenant>());
        log(application, "Application created");
        send(exchange, 201, application);
    }

    private void application(final HttpExchange exchange, final String method, final String[] path, final Map<String, String> query, final byte[] body) throws IOException
    {
        Application application = applications.get(path[1]);
        if (application == null)
            throw new Refusal(404, "No application " + path[1]);
        String action = method + " " + (path.length > 2 ? path[2] : "");
        if (path.length > 2 && path[2].equals("tenants"))
            tenants(exchange, method, application, path, query, body);
        else if (action.equals("GET "))
            send(exchange, 200, application);
        else if (action.equals("PUT "))
        {
            application.setProperties(mapper.readValue(body, ApplicationUpdateInfo.class).getProperties());
            log(application, "Application updated");
            send(exchange, 200, application);
        }
        else if (action.equals("DELETE "))
        {
            applications.remove(application.getDomain());
            archives.remove(application.getDomain());
            send(exchange, 204, null);
        }
        else if (action.equals("GET status"))
            send(exchange, 200, application.getStatus());
        else if (action.equals("POST status"))
        {
            ApplicationStatus wanted = mapper.readValue(body, ApplicationStatusChange.class).getStatus();
            if (wanted == null)
                throw new Refusal(400, "The status change needs a status");
            // an application with nothing deployed never gets past deploying
            boolean deployed = archives.containsKey(application.getDomain());
            application.setStatus(wanted == ApplicationStatus.STARTED && !deployed ? ApplicationStatus.DEPLOYING : wanted);
            log(application, "Status changed to " + application.getStatus());
            send(exchange, 204, null);
        }
        else if (action.equals("POST deploy"))
        {
            archives.put(application.getDomain(), body);
            application.setStatus(ApplicationStatus.STARTED);
            log(application, "Deployed " + body.length + " bytes");
            send(exchange, 204, null);
        }
        else if (action.equals("GET logs"))
        {
            LogResults results = new LogResults();
            results.setData(new ArrayList<String>());
            for (String line : logs.get(application.getDomain()))
            {
                if (!query.containsKey("search") || line.contains(query.get("search")))
                    results.getData().add(line);
            }
            send(exchange, 200, results);
        }
        else
            throw new Refusal(404, "No such path");
    }

    private void tenants(final HttpExchange exchange, final String method, final Application application, final String[] path, final Map<String, String> query, final byte[] body) throws IOException
    {
        Map<String, Tenant> all = tenants.get(application.getDomain());
        if (path.length == 3)
        {
            if (method.equals("POST"))
            {
                Tenant tenant = mapper.readValue(body, Tenant.class);
                if (tenant.getName() == null)
                    throw new Refusal(400, "The tenant needs a name");
                tenant.setId(String.valueOf(++lastId));
                all.put(tenant.getId(), tenant);
                // In this stub the certificates are 64 random bytes, not the real client
                // certificates that CloudHub returns.
                byte[] certificate = new byte[64];
                random.nextBytes(certificate);
                certificates.put(tenant.getId(), certificate);
                send(exchange, 201, tenant);
            }
            else if (method.equals("DELETE"))
            {
                for (Object id : mapper.readValue(body, List.class))
                {
                    all.remove(id);
                    certificates.remove(id);
                }
                send(exchange, 204, null);
            }
            else if (method.equals("GET"))
            {
                List<Tenant> sorted = new ArrayList<Tenant>(all.values());
                final boolean byName = "name".equals(query.get("sortField"));
                Collections.sort(sorted, new Comparator<Tenant>()
                {
                    @Override
                    public int compare(final Tenant a, final Tenant b)
                    {
                        return byName ? a.getName().compareTo(b.getName()) : Integer.valueOf(a.getId()).compareTo(Integer.valueOf(b.getId()));
                    }
                });
                if ("false".equals(query.get("sortAscending")))
                    Collections.reverse(sorted);
                TenantResults results = new TenantResults();
                results.setTotal(sorted.size());
                results.setData(page(sorted, query));
                send(exchange, 200, results);
            }
            else
                throw new Refusal(404, "No such path");
            return;
        }
        Tenant tenant = all.get(path[3]);
        if (tenant == null || (path.length > 4 && !certificates.containsKey(tenant.getId())))
            throw new Refusal(404, "No tenant or certificates " + path[3]);
        if (path.length > 4 && method.equals("GET"))
            send(exchange, 200, certificates.get(tenant.getId()));
        else if (path.length > 4 || method.equals("DELETE"))
        {
            certificates.remove(tenant.getId());
            if (path.length == 4)
                all.remove(tenant.getId());
            send(exchange, 204, null);
        }
        else if (method.equals("PUT"))
        {
            tenant.setName(mapper.readValue(body, Tenant.class).getName());
            send(exchange, 200, tenant);
        }
        else
            send(exchange, 200, tenant);
    }

    private void notifications(final HttpExchange exchange, final String method, final String id, final Map<String, String> query, final byte[] body) throws IOException
    {
        if (method.equals("POST"))
        {
            Notification notification = mapper.readValue(body, Notification.class);
            if (notification.getDomain() == null)
                throw new Refusal(400, "The notification needs a domain");
            notification.setId(String.valueOf(++lastId));
            notification.setStatus(Notification.NotificationStatus.UNREAD);
            notifications.put(notification.getId(), notification);
            exchange.getResponseHeaders().set("Location", "/api/notifications/" + notification.getId());
            send(exchange, 201, null);
            return;
        }
        if (id != null && !notifications.containsKey(id))
            throw new Refusal(404, "No notification " + id);
        List<Notification> found = new ArrayList<Notification>();
        int unread = 0;
        for (Notification notification : notifications.values())
        {
            boolean matches = id != null ? notification.getId().equals(id) : notification.getDomain().equals(query.get("domain"))
                && (!query.containsKey("tenantId") || query.get("tenantId").equals(notification.getTenantId()))
                && (!query.containsKey("status") || query.get("status").equals(notification.getStatus().name()))
                && (!query.containsKey("search") || notification.getMessage().contains(query.get("search")));
            if (!matches)
                continue;
            if (method.equals("PUT"))
                notification.setStatus(mapper.readValue(body, Notification.NotificationStatus.class));
            found.add(notification);
            unread += notification.getStatus() == Notification.NotificationStatus.UNREAD ? 1 : 0;
        }
        if (method.equals("PUT"))
            send(exchange, 204, null);
        else if (id != null)
            send(exchange, 200, found.get(0));
        else
        {
            NotificationResults results = new NotificationResults();
            results.setTotal(found.size());
            results.setUnread(unread);
            results.setData(page(found, query));
            send(exchange, 200, results);
        }
    }

    /**
     * The part of a list that the offset and limit parameters ask for.
     */
    private static <T> List<T> page(final List<T> all, final Map<String, String> query)
    {
        int offset = query.containsKey("offset") ? Math.min(Integer.parseInt(query.get("offset")), all.size()) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : all.size();
        return all.subList(offset, Math.min(offset + limit, all.size()));
    }

    private void log(final Application application, final String event)
    {
        logs.get(application.getDomain()).add(event + ": " + application.getDomain());
    }

    /**
     * Sends an answer: bytes as they are, a string as plain text, anything else as JSON.
     */
    private void send(final HttpExchange exchange, final int status, final Object answer) throws IOException
    {
        byte[] bytes = answer == null ? new byte[0] : answer instanceof byte[] ? (byte[]) answer
            : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
            : answer instanceof String ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] read(final InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
