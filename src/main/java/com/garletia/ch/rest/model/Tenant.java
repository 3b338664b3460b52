/*
 * A tenant's id and name: the id is left null on creation, assigned by the service, then used by
 * updateTenant to build the request path.
 */
package com.garletia.ch.rest.model;

/**
 * A tenant of a multi-tenant application.
 */
public class Tenant
{
    private String id;
    private String name;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
