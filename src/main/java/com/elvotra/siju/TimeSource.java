/*
 * Supplies the current millisecond time through one shared, subclassable instance.
 */
package com.elvotra.siju;

public class TimeSource
{
    public static final TimeSource instance = new TimeSource();

    protected TimeSource() {}

    public long now()
    {
        return System.currentTimeMillis();
    }
}
