package com.garletia.ch.rest.model;

import java.util.List;

/**
 * One page of the notifications that matched a search, with the counts of all that matched.
 */
public class NotificationResults
{
    private List<Notification> data;
    /**
     * Counts every match, not only the items in data: with limit 1 and two matches, total is 2 and
     * data holds one item.
     */
    private int total;
    private int unread;

    public List<Notification> getData()
    {
        return data;
    }

    public void setData(List<Notification> data)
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

    public int getUnread()
    {
        return unread;
    }

    public void setUnread(int unread)
    {
        this.unread = unread;
    }
}
