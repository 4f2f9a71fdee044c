/*
 * JSON payload of a VolumePlaced event: share name, share type, backend host name and an integer
 * size, all read-only once mapped.
 */
package com.kt.io.ncs.events;

public class VolumePlaced {
    private String shareName;
    private String shareType;
    private String backendHost;
    private int size;

    public String getShareName() {
        return shareName;
    }

    public String getShareType() {
        return shareType;
    }

    public String getBackendHost() {
        return backendHost;
    }

    public int getSize() {
        return size;
    }
}
