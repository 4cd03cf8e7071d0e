/*
 * Carries the transaction and request context maps across serialization, writing and reading each
 * map as a count followed by key and value pairs.
 */
package com.quaredex.igate.context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class RequestContext implements Externalizable {
    private static final long serialVersionUID = 5867023127794954698L;
    
    public Map<String, Object> transactionContext;
    public Map<String, Object> requestContext;
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Both maps and all their keys must be non-null. The order written here, transaction
        // context then request context, is the order readExternal reads back.
        out.writeInt(this.transactionContext.size());
        for (Map.Entry<String, Object> entry : this.transactionContext.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeObject(entry.getValue());
        }
        out.writeInt(this.requestContext.size());
        for (Map.Entry<String, Object> entry : this.requestContext.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeObject(entry.getValue());
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Always rebuilds the maps as HashMaps, whatever map types were written.
        int size = in.readInt();
        this.transactionContext = new HashMap<String, Object>();
        for (int index = 0; size > index; index++) {
            String key = in.readUTF();
            this.transactionContext.put(key, in.readObject());
        }
        size = in.readInt();
        this.requestContext = new HashMap<String, Object>();
        for (int index = 0; size > index; index++) {
            String key = in.readUTF();
            this.requestContext.put(key, in.readObject());
        }
    }
}
