package com.garletia.cloudhub.client;

/**
 * <p>
 *     Thrown when a request to CloudHub fails.
 * </p>
 */
public class CloudHubException extends RuntimeException
{

    /**
     * Kept as text, e.g. "409" or "404"; null for local failures such as an unreadable file or a
     * timed-out wait.
     */
    private final String status;

    /**
     * Creates the exception.
     *
     * @param message the reason of the failure.
     * @param status  the HTTP status code of the response, or null when no response caused it.
     */
    public CloudHubException(final String message, final String status)
    {
        super(message);
        this.status = status;
    }

    /**
     * @return the HTTP status code of the failed response, or null when no response caused it.
     */
    public String getStatus()
    {
        return status;
    }
}
