/*
 * Builds and hands out IGateLogger instances arranged as a dot-separated name tree under one root
 * logger keyed by the empty string, and holds the named handlers they publish to. The shared
 * instance starts with a console handler named ROOT on the root logger. configure first creates
 * handlers from properties and then applies logger settings, so loggers can find those handlers by
 * name; getLogger fills in missing ancestors on demand.
 */
package com.quaredex.igate.util.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.env.StandardEnvironment;

public class IGateLoggerFactory implements ILoggerFactory
{
    private static final IGateLoggerFactory SINGLETON = new IGateLoggerFactory();
    
    public static IGateLoggerFactory getSingleton()
    {
        return SINGLETON;
    }
    
    private Map<String, IGateHandler> handlerMap;
    private Map<String, IGateLogger> loggerMap;
    
    private IGateLoggerFactory()
    {
        handlerMap = new HashMap<String, IGateHandler>();
        loggerMap = new HashMap<String, IGateLogger>();
        
        IGateConsoleHandler rootHandler = new IGateConsoleHandler("ROOT");
        handlerMap.put(rootHandler.getName(), rootHandler);
        loggerMap.put("", new IGateLogger("", rootHandler));
    }
    
    void configure(Properties properties) throws ReflectiveOperationException
    {
        MutablePropertySources mutablePropertySources = new StandardEnvironment().getPropertySources();
        // The given properties sit ahead of the environment's system properties and variables, so
        // they win on a clash.
        mutablePropertySources.addFirst(new PropertiesPropertySource("properties", properties));
        PropertySourcesPropertyResolver propertySourcesPropertyResolver = new PropertySourcesPropertyResolver(mutablePropertySources);
        
        IGateHandler iGateHandler;
        for (Object key : properties.keySet())
        {
            if (((String)key).startsWith("handler.") && ((String)key).endsWith(".class"))
            {
                int len = ((String)key).length();
                // "handler." is 8 characters and ".class" is 6, so the key handler.tx.class yields
                // the name tx.
                String handlerName = ((String)key).substring(8, len-6);
                
                try 
                {                
                    // The class needs a public constructor taking the name and the property
                    // sources; any failure is printed and only that handler is skipped.
                    iGateHandler = (IGateHandler) Class.forName(propertySourcesPropertyResolver.getProperty(((String)key)))
                                    .getConstructor(String.class, PropertySources.class)
                                    .newInstance(handlerName, mutablePropertySources);
                    this.handlerMap.put(handlerName, iGateHandler);
                }
                catch (Throwable t)
                {
                    System.err.println("Fail to create handler " + handlerName);
                    t.printStackTrace(System.err);
                }
                
            }
        }
        
        IGateLogger root = loggerMap.get("");
        // The root reads keys such as logger.ROOT.handlers; its list is cleared first, so the
        // built-in console handler stays only if listed.
        root.configure("ROOT", handlerMap, propertySourcesPropertyResolver);
        for (Object key : properties.keySet())
        {
            // Only names with a .level key get configured, so handlers or additive keys alone for
            // a name are never read.
            if (((String)key).startsWith("logger.") && ((String)key).endsWith(".level"))
            {
                int len = ((String)key).length();
                // "logger." is 7 characters and ".level" is 6, so logger.com.a.level yields com.a.
                String loggerName = ((String)key).substring(7, len-6);
                if (!StringUtils.isBlank(loggerName))
                {
                    ((IGateLogger) this.getLogger(loggerName))
                        .configure(loggerName, handlerMap, propertySourcesPropertyResolver);
                }
            }
        }
        
    }    
    
    
    @Override
    public synchronized Logger getLogger(String name)
    {
        // For com.a.B with nothing registered, the loop creates or reuses loggers keyed com, com.a
        // and com.a.B, each named by its last segment and parented to the previous one, starting
        // from the root, and returns the last.
        IGateLogger iGateLogger = this.loggerMap.get(name);
        if (null == iGateLogger)
        {
            IGateLogger parent = loggerMap.get("");
            StringBuffer sb = new StringBuffer();
            for (String shortName : name.split("\\."))
            {
                sb.append('.').append(shortName);
                String subName = sb.substring(1);
                iGateLogger = loggerMap.get(subName);
                if (null == iGateLogger)
                {
                    iGateLogger = new IGateLogger(shortName, parent);
                    loggerMap.put(subName, iGateLogger);
                }
                parent = iGateLogger;
            }
        }
        return iGateLogger;
    }

    IGateHandler getIGateHandler(String name)
    {
        return handlerMap.get(name);
    }
}
