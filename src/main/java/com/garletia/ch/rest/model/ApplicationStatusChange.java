package com.garletia.ch.rest.model;

/**
 * Asks CloudHub to bring an application to a status.
 */
public class ApplicationStatusChange
{
    /**
     * Must not be null, because updateApplicationStatus calls equals on it while polling.
     */
    private ApplicationStatus status;

    public ApplicationStatus getStatus()
    {
        return status;
    }

    public void setStatus(ApplicationStatus status)
    {
        this.status = status;
    }
}
