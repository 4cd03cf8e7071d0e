/*
 * Queue contract: takes a deployed flag and a notice of queueing.
 */
package com.quaredex.igate.queue;

public interface ClusteredQueue 
{
    public void setDeployed(boolean deployed);
    
    public void notifyQueued();
}
