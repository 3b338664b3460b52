package com.garletia.ch.rest.model;

import java.util.Map;

/**
 * The changes to make to an existing application.
 */
public class ApplicationUpdateInfo
{
    /**
     * Sent as the body of PUT applications/<domain>; the response is the updated application.
     */
    private Map<String, String> properties;

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }
}
