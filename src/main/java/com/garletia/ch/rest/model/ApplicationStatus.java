package com.garletia.ch.rest.model;

/**
 * The status of a CloudHub application.
 */
public enum ApplicationStatus
{
    /**
     * updateApplicationStatus polls until the status it reads back equals the one it asked for.
     */
    UNDEPLOYED,
    DEPLOYING,
    STARTED
}
