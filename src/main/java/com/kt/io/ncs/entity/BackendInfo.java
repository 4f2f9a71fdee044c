/*
 * JPA entity for one row of backend_info, holding how to reach a storage backend over SSH and REST
 * and the credentials for both. It is read only through getters.
 */
package com.kt.io.ncs.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "backend_info")
public class BackendInfo {
    @Id
    private String hostName;
    private String address;
    private int sshPort;
    private String restUrl;
    private String userName;
    private String password;

    public String getAddress() {
        return address;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getRestUrl() {
        return restUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
