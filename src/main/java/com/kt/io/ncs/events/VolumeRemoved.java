/*
 * JSON payload of a VolumeRemoved event: share name, share type, backend host name and the SVM
 * name, with no size.
 */
package com.kt.io.ncs.events;

public class VolumeRemoved {
    private String shareName;
    private String shareType;
    private String backendHost;
    private String svmName;

    public String getShareName() {
        return shareName;
    }

    public String getShareType() {
        return shareType;
    }

    public String getBackendHost() {
        return backendHost;
    }

    public String getSvmName() {
        return svmName;
    }
}
