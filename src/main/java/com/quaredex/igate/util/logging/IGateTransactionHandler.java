/*
 * Extends the file handler so records can also go to extra file handlers made per IP address or
 * per job name. The path a record takes depends on LogManager state read at publish time: in
 * transaction mode it goes to this handler's file and to the current address's handler; otherwise
 * to the current job's handler, or to this file when no job name is set. The start methods create
 * or reuse a reference-counted sub-handler and the stop methods release it, closing it when the
 * count reaches zero. Each map is guarded by synchronizing on the map itself.
 */
package com.quaredex.igate.util.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogRecord;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.Assert;

public class IGateTransactionHandler extends IGateFileHandler
{
    /**
     * Kept so each sub-handler made later resolves its settings against the same sources this
     * handler was configured from.
     */
    private final PropertySources propertySources;
    
    /**
     * Pairs a sub-handler with the number of start calls not yet matched by a stop; it is closed
     * and dropped only when this falls to zero.
     */
    private static class HandlerRef
    {
        final IGateFileHandler handler;
        int ref = 0;
        HandlerRef(IGateFileHandler appender)
        {
            handler = appender;
        }
    }
    private Map<String, HandlerRef> ipHandlerMap;
    private Map<String, HandlerRef> jobHandlerMap;
    
    /**
     * <pre>
     *  + IP Handler Properties 
     * - handler.name.ip.level         : IP Handler(property) level.
     * - handler.name.ip.rollingMode   : IP Handler(property) rollingMode.
     * - handler.name.ip.logPrefix     : IP Handler(property) logPrefix.
     * - handler.name.ip.longDuration  : IP Handler(property) longDuration.
     * - handler.name.ip.shortDuration : IP Handler(property) shortDuration.
     *  + Job Handler Properties 
     * - handler.name.job.level         : Job Handler(property) level.
     * - handler.name.job.rollingMode   : Job Handler(property) rollingMode.
     * - handler.name.job.logPrefix     : Job Handler(property) logPrefix.
     * - handler.name.job.longDuration  : Job Handler(property) longDuration.
     * - handler.name.job.shortDuration : Job Handler(property) shortDuration.
     * 
     * Properties Parameter :
     * - address : IP
     * - jobName : job name
     * - * : etc.
     * </pre>
     */
    public IGateTransactionHandler(String handlerName, PropertySources propertySources) throws Exception
    {
        super(handlerName, propertySources);
        
        ipHandlerMap = new HashMap<String, HandlerRef>();
        jobHandlerMap = new HashMap<String, HandlerRef>();
        this.propertySources = propertySources;
    }
    
    
    @Override
    protected void doPublish(LogRecord record)
    {
        // In transaction mode the record always reaches this handler's file; the per-IP copy is
        // extra and is skipped when no address is set or none was started for it.
        if (LogManager.isTransactionLogging())
        {
            super.doPublish(record);

            String ipLogName = LogManager.getIpAddress();
            if (null != ipLogName)
            {
                // This lookup and publish run under the map lock, as start and stop change it under
                // the lock.
                synchronized (ipHandlerMap)
                {
                    HandlerRef ipHandler = ipHandlerMap.get(ipLogName);
                    if (null != ipHandler)
                    {
                        ipHandler.handler.doPublish(record);
                    }
                }
            }

        }
        else
        {
            // Outside transaction mode a set job name sends the record only to that job's handler,
            // not to this file; if no handler was started for that job, this handler writes the
            // record nowhere.
            String jobName = LogManager.getJobName();
            if (null != jobName)
            {
                synchronized (jobHandlerMap)
                {
                    HandlerRef jobHandler = jobHandlerMap.get(jobName);
                    if (null != jobHandler)
                    {
                        jobHandler.handler.doPublish(record);
                    }
                }
            }
            else
            {
                super.doPublish(record);
            }            
        }
    }
    
    @Override
    public void close()
    {
        // Closes this handler's own file first, then every per-IP and per-job sub-handler, each
        // removed from its map under that map's lock.
        super.close();

        HandlerRef ipHandler;
        synchronized (ipHandlerMap)
        {
            // iterate over a copy of the keys since entries are removed in the loop
            for(String name : new ArrayList<String>(ipHandlerMap.keySet()))
            {
                ipHandler = ipHandlerMap.remove(name);
                if (null != ipHandler)
                {
                    ipHandler.handler.close();
                }
            }
        }
        
        HandlerRef jobHandler;
        synchronized (jobHandlerMap)
        {
            for(String name : new ArrayList<String>(jobHandlerMap.keySet()))
            {
                jobHandler = jobHandlerMap.remove(name);
                if (null != jobHandler)
                {
                    jobHandler.handler.close();
                }
            }
        }

    }    
    
    /**
     * An address already present just gets its count raised. If creating a new sub-handler fails,
     * the error is printed, nothing is stored and no count is raised, so a later stop for that
     * address finds no entry and returns.
     */
    void startIpLogging(String address)
    {
        HandlerRef ipHandler;
        synchronized (ipHandlerMap)
        {
            ipHandler = ipHandlerMap.get(address);
            if (null == ipHandler)
            {
                Properties properties = new Properties();
                properties.setProperty("address", address);
                try
                {
                    MutablePropertySources mutablePropertySources = new MutablePropertySources(propertySources);
                    // The address is placed ahead of the handler's sources, so configured values
                    // can use it through placeholders, such as a logPrefix containing ${address},
                    // giving each address its own file.
                    mutablePropertySources.addFirst(new PropertiesPropertySource("address", properties));
                    PropertyResolver propertyResolver = new PropertySourcesPropertyResolver(mutablePropertySources);
                    
                    // Each setting falls back to this handler's own level, rolling mode or
                    // durations, but logPrefix has none: getRequiredProperty throws when it is
                    // absent, and the catch below prints that.
                    properties = new Properties();
                    properties.setProperty("handler.ip.formatter", this.formatter.getClass().getName());
                    properties.setProperty("handler.ip.level", propertyResolver.getProperty("handler."+this.name+".ip.level", this.level.getName()));
                    properties.setProperty("handler.ip.logPrefix", propertyResolver.getRequiredProperty("handler."+this.name+".ip.logPrefix"));
                    properties.setProperty("handler.ip.rollingMode", propertyResolver.getProperty("handler."+this.name+".ip.rollingMode", this.rollingMode.toString()));
                    properties.setProperty("handler.ip.longDuration", propertyResolver.getProperty("handler."+this.name+".ip.longDuration", Integer.toString(this.longDuration)));
                    properties.setProperty("handler.ip.shortDuration", propertyResolver.getProperty("handler."+this.name+".ip.shortDuration", Integer.toString(this.shortDuration)));

                    // The sub-handler gets a fresh environment holding only these resolved values
                    // under the fixed name ip, so it reads handler.ip keys rather than this
                    // handler's keys.
                    mutablePropertySources = new StandardEnvironment().getPropertySources();
                    mutablePropertySources.addFirst(new PropertiesPropertySource("properties", properties));
                    
                    ipHandler = new HandlerRef(new IGateFileHandler("ip", mutablePropertySources));
                }
                catch (Throwable t)
                {
                    System.err.println("Fail to create the IP handler : "+address);
                    t.printStackTrace(System.err);
                    return;
                }
                ipHandlerMap.put(address, ipHandler);
            }
            ipHandler.ref++;
        }        
    }
    
    /**
     * Releases the address LogManager currently reports, not one passed in, so it must run while
     * that matches the address given to startIpLogging; a missing address or entry does nothing.
     */
    void stopIpLogging()
    {
        String address = LogManager.getIpAddress();
        if (null == address) return;
        
        HandlerRef ipHandler;
        synchronized (ipHandlerMap)
        {
            ipHandler = ipHandlerMap.get(address);
            if (null == ipHandler) return;
            
            ipHandler.ref--;
            // At zero the entry leaves the map under the lock, so no later doPublish can reach it,
            // and the close runs after the lock is released; otherwise the local is cleared so
            // nothing closes.
            if (0 >= ipHandler.ref)
            {
                ipHandlerMap.remove(address);
            }
            else
            {
                ipHandler = null;
            }
        }
        if (null != ipHandler) ipHandler.handler.close();
    }
    


    
    void startJobLogging(String jobName)
    {
        // Same scheme as startIpLogging keyed by job name; a null name fails this assertion before
        // any lock is taken.
        Assert.notNull(jobName, "jobName is null");
        
        HandlerRef jobHandler;
        synchronized (jobHandlerMap)
        {
            jobHandler = jobHandlerMap.get(jobName);
            if (null == jobHandler)
            {
                Properties properties = new Properties();
                properties.setProperty("jobName", jobName);
                try
                {
                    MutablePropertySources mutablePropertySources = new MutablePropertySources(propertySources);
                    mutablePropertySources.addFirst(new PropertiesPropertySource("jobName", properties));
                    PropertyResolver propertyResolver = new PropertySourcesPropertyResolver(mutablePropertySources);
                    
                    properties = new Properties();
                    properties.setProperty("handler.job.formatter", this.formatter.getClass().getName());
                    properties.setProperty("handler.job.level", propertyResolver.getProperty("handler."+this.name+".job.level", this.level.getName()));
                    properties.setProperty("handler.job.logPrefix", propertyResolver.getRequiredProperty("handler."+this.name+".job.logPrefix"));
                    properties.setProperty("handler.job.rollingMode", propertyResolver.getProperty("handler."+this.name+".job.rollingMode", this.rollingMode.toString()));
                    properties.setProperty("handler.job.longDuration", propertyResolver.getProperty("handler."+this.name+".job.longDuration", Integer.toString(this.longDuration)));
                    properties.setProperty("handler.job.shortDuration", propertyResolver.getProperty("handler."+this.name+".job.shortDuration", Integer.toString(this.shortDuration)));

                    mutablePropertySources = new StandardEnvironment().getPropertySources();
                    mutablePropertySources.addFirst(new PropertiesPropertySource("properties", properties));
                    
                    jobHandler = new HandlerRef(new IGateFileHandler("job", mutablePropertySources));
                }
                catch (Throwable t)
                {
                    System.err.println("Fail to create the Job handler : "+jobName);
                    t.printStackTrace(System.err);
                    return;
                }
                jobHandlerMap.put(jobName, jobHandler);
            }
            jobHandler.ref++;
        }        
    }
    
    void stopJobLogging()
    {
        // Mirrors stopIpLogging, using the job name LogManager currently reports.
        String jobName = LogManager.getJobName();
        if (null == jobName) return;
        
        HandlerRef jobHandler;
        synchronized(jobHandlerMap)
        {
            jobHandler = jobHandlerMap.get(jobName);
            if (null == jobHandler) return;
            
            jobHandler.ref--;
            if (0 >= jobHandler.ref)
            {
                jobHandlerMap.remove(jobName);
            }
            else
            {
                jobHandler = null;
            }
        }
        if (null != jobHandler) jobHandler.handler.close();
 
    }

}
