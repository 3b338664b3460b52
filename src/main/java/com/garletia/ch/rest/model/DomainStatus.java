package com.garletia.ch.rest.model;

/**
 * Tells whether an application domain is still free.
 */
public class DomainStatus
{
    /**
     * A primitive, so an absent field reads as false, meaning not available.
     */
    private boolean available;

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }
}
