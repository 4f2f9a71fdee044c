/*
 * JSON payload of a CifsAccountPermitted event: the share name, share type and backend host name,
 * all read-only once mapped.
 */
package com.kt.io.ncs.events;

public class CifsAccountPermitted {
    private String shareName;
    private String shareType;
    private String backendHost;

    public String getShareName() {
        return shareName;
    }

    public String getShareType() {
        return shareType;
    }

    public String getBackendHost() {
        return backendHost;
    }
}
