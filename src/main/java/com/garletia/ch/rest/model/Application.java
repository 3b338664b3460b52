/*
 * A plain bean for one application: its domain, status, property map and three optional flags,
 * each with a getter and setter that store and return the value as given. The client sends it as
 * JSON to create an application. It gets it back from updateApplication and from
 * retrieveApplication, which yields null when the service answers 404.
 */
package com.garletia.ch.rest.model;

import java.util.Map;

/**
 * A CloudHub application, known by its domain.
 */
public class Application
{
    private String domain;
    private ApplicationStatus status;
    private Map<String, String> properties;
    /**
     * The flags are Boolean objects, so null means not given, and unboxing one without a null
     * check throws.
     */
    private Boolean secureDataGatewayEnabled;
    private Boolean loggingNgEnabled;
    private Boolean monitoringAutoRestart;

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public ApplicationStatus getStatus()
    {
        return status;
    }

    public void setStatus(ApplicationStatus status)
    {
        this.status = status;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public Boolean getSecureDataGatewayEnabled()
    {
        return secureDataGatewayEnabled;
    }

    public void setSecureDataGatewayEnabled(Boolean secureDataGatewayEnabled)
    {
        this.secureDataGatewayEnabled = secureDataGatewayEnabled;
    }

    public Boolean getLoggingNgEnabled()
    {
        return loggingNgEnabled;
    }

    public void setLoggingNgEnabled(Boolean loggingNgEnabled)
    {
        this.loggingNgEnabled = loggingNgEnabled;
    }

    public Boolean getMonitoringAutoRestart()
    {
        return monitoringAutoRestart;
    }

    public void setMonitoringAutoRestart(Boolean monitoringAutoRestart)
    {
        this.monitoringAutoRestart = monitoringAutoRestart;
    }
}
