/*
 * Jackson view of one CIFS share record that keeps only each ACL entry's user_or_group value, in
 * order, and ignores every other property.
 */
package com.kt.io.ncs.views.cifs.acls;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Acls {
    private List<String> userIds;

    /**
     * Jackson calls this private setter with the raw "acls" array. A record without "acls" never
     * calls it, leaving userIds null. An entry without user_or_group adds null, and a non-string
     * value throws ClassCastException.
     */
    @JsonProperty("acls")
    private void setAcls(List<Map<String, Object>> acls) {
        userIds = acls.stream().map(acl -> (String) acl.get("user_or_group")).collect(Collectors.toList());
    }

    public List<String> getUserIds() {
        return userIds;
    }
}
