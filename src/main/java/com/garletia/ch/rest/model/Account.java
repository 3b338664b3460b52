package com.garletia.ch.rest.model;

/**
 * The CloudHub account that a connection is authenticated as.
 */
public class Account
{
    /**
     * Tests expect the login name here, e.g. alice@dev for user alice in environment dev.
     */
    private String username;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
}
