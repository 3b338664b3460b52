/*
 * A plain bean for one notification, with a nested enum for its read status. A new notification
 * carries only its domain, an optional tenant id and a message; the service assigns the id and
 * status. Searches then match it on domain, tenant id, status name and message text.
 */
package com.garletia.ch.rest.model;

/**
 * A message about an application, optionally about one of its tenants.
 */
public class Notification
{
    /**
     * Whether a notification has been read.
     */
    public enum NotificationStatus
    {
        READ,
        UNREAD
    }

    private String id;
    private String domain;
    /**
     * Null for a notification about the whole application, and a tenant filter then never matches
     * it.
     */
    private String tenantId;
    private String message;
    private NotificationStatus status;

    public Notification()
    {
    }

    public Notification(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public NotificationStatus getStatus()
    {
        return status;
    }

    public void setStatus(NotificationStatus status)
    {
        this.status = status;
    }
}
