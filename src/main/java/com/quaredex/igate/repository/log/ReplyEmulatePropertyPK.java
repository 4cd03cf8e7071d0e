/*
 * Three-string key made of service id, reply id and field path. equals and hashCode use all three
 * fields and treat null safely. compareTo imposes a lexicographic order on the same fields, so it
 * agrees with equals whenever all three fields are non-null.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;

public class ReplyEmulatePropertyPK implements Serializable, Comparable<ReplyEmulatePropertyPK> {
    private static final long serialVersionUID = -1115792466780119288L;

    @Column(name = "SERVICE_ID")
    private String serviceId;
    
    @Column(name = "REPLY_ID")
    private String replyId;
    
    @Column(name = "FIELD_PATH")
    private String fieldPath;

    public ReplyEmulatePropertyPK() {
    }

    /**
     * Leaves fieldPath null. Such a key still works with equals and hashCode but fails in
     * compareTo once service and reply ids tie.
     */
    public ReplyEmulatePropertyPK(String serviceId, String replyId) {
        this.serviceId = serviceId;
        this.replyId = replyId;
    }
    
    public ReplyEmulatePropertyPK(String serviceId, String replyId, String fieldPath) {
        this.serviceId = serviceId;
        this.replyId = replyId;
        this.fieldPath = fieldPath;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    /**
     * Folds fieldPath, replyId and serviceId in that order, with null adding 0, matching the
     * fields tested in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldPath == null) ? 0 : fieldPath.hashCode());
        result = prime * result + ((replyId == null) ? 0 : replyId.hashCode());
        result = prime * result + ((serviceId == null) ? 0 : serviceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReplyEmulatePropertyPK other = (ReplyEmulatePropertyPK) obj;
        if (fieldPath == null) {
            if (other.fieldPath != null)
                return false;
        } else if (!fieldPath.equals(other.fieldPath))
            return false;
        if (replyId == null) {
            if (other.replyId != null)
                return false;
        } else if (!replyId.equals(other.replyId))
            return false;
        if (serviceId == null) {
            if (other.serviceId != null)
                return false;
        } else if (!serviceId.equals(other.serviceId))
            return false;
        return true;
    }

    /**
     * Compares field by field and stops at the first difference, with no null handling, so a null
     * field reached here throws NullPointerException. For example, keys S1/R1/a and S1/R2/a tie on
     * serviceId (0); "R1".compareTo("R2") is then -1, which is returned before fieldPath is looked
     * at.
     */
    @Override
    public int compareTo(ReplyEmulatePropertyPK o) {
        int ret = serviceId.compareTo(o.serviceId);
        if (0!=ret) {
            return ret;
        }
        else {
            ret = replyId.compareTo(o.replyId);
            if (0!=ret) {
                return ret;
            }
            else {
                return fieldPath.compareTo(o.fieldPath);
            }
        }
    }
}
