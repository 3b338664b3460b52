package com.garletia.ch.rest.model;

import java.util.List;

/**
 * One page of an application's tenants, with the count of all of them.
 */
public class TenantResults
{
    private List<Tenant> data;
    /**
     * Counts all tenants of the application, not the page: a limit of 2 out of 3 gives total 3.
     */
    private int total;

    public List<Tenant> getData()
    {
        return data;
    }

    public void setData(List<Tenant> data)
    {
        this.data = data;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }
}
