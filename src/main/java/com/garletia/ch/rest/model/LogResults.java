package com.garletia.ch.rest.model;

import java.util.List;

/**
 * The log lines of an application that matched a filter.
 */
public class LogResults
{
    /**
     * downloadApplicationLog writes these one per line, in UTF-8.
     */
    private List<String> data;

    public List<String> getData()
    {
        return data;
    }

    public void setData(List<String> data)
    {
        this.data = data;
    }
}
