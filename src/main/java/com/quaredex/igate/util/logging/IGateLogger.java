package com.quaredex.igate.util.logging;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.core.env.PropertyResolver;

/**
 * SLF4J logger backed by java.util.logging levels: ERROR maps to SEVERE, WARN to WARNING, INFO to
 * INFO, DEBUG to FINE and TRACE to FINEST. Loggers form a dotted-name tree in which only the root
 * has a null parent.
 */
public class IGateLogger extends MarkerIgnoringBase
{
    private static final long serialVersionUID = 5572786380173145413L;

    protected final IGateLogger parent;
    protected final List<IGateHandler> handlers;
    protected boolean additive;    
    protected Level level;

    /**
     * Child logger. The level stays null, so the level is inherited from the nearest ancestor that
     * sets one.
     */
    IGateLogger(String shortName, IGateLogger parent)
    {
        handlers = new LinkedList<IGateHandler>();
        additive = true;
        
        this.name = shortName;
        this.parent = parent;
    }
    
    /**
     * Root logger. It always has a level (INFO until configured) and one initial handler, so level
     * lookups that reach the root never see null.
     */
    IGateLogger(String shortName, IGateHandler iGateHandler)
    {
        handlers = new LinkedList<IGateHandler>();
        additive = true;
        
        this.name = shortName;
        this.parent = null;
        this.handlers.add(iGateHandler);
        this.level = Level.INFO;
    }
    
    /**
     * Replaces the handler list with the names listed in "logger.<name>.handlers", split on
     * commas. Names missing from handlerMap are silently dropped, and an absent or blank property
     * leaves the logger with no handlers of its own.
     */
    void configure(String loggerName, Map<String, IGateHandler> handlerMap, PropertyResolver propertyResolver)
    {
        this.handlers.clear();
        
        String handlers = propertyResolver.getProperty("logger."+loggerName+".handlers");
        if (!StringUtils.isBlank(handlers))
        {
            // The split does not trim, so "a, b" looks up " b" and that handler is ignored.
            for (String handlerName : handlers.split(","))
            {
                IGateHandler iGateHandler = handlerMap.get(handlerName);
                if (null != iGateHandler) this.handlers.add(iGateHandler);
            }
        }
        
        // When "additive" is absent, the current value is kept, so reconfiguring never resets it
        // to true.
        this.additive = propertyResolver.getProperty("logger."+loggerName+".additive", Boolean.class, this.additive);
        // A missing level is passed as "N/A". For a child, LogManager.toLevel presumably yields
        // null here so the level is inherited. For the root, a null level would make isLoggable
        // fail unless a job level is set.
        this.level = LogManager.toLevel(propertyResolver.getProperty("logger."+loggerName+".level", "N/A"));
    }    
    
    /**
     * Is the logger instance enabled for the ERROR level?
     * 
     * @return True if this Logger is enabled for the ERROR level, false otherwise.
     */
    @Override
    public boolean isErrorEnabled()
    {
        return isLoggable(Level.SEVERE);
    }

    /**
     * Log a message at the ERROR level.
     * 
     * @param msg the message string to be logged
     */
    @Override
    public void error(String msg)
    {
        if (isLoggable(Level.SEVERE)) this.logging(Level.SEVERE, msg, null);
    }

    /**
     * Log an exception (throwable) at the ERROR level with an accompanying message.
     * 
     * @param msg the message accompanying the exception
     * @param t the exception (throwable) to log
     */
    @Override
    public void error(String msg, Throwable t)
    {
        if (isLoggable(Level.SEVERE)) this.logging(Level.SEVERE, msg, t);
    }     

    /**
     * Log a message at the ERROR level according to the specified format and argument.
     * 
     * @param format the format string
     * @param arg the argument
     */
    @Override
    public void error(String format, Object arg)
    {
        if (isLoggable(Level.SEVERE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.logging(Level.SEVERE, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the ERROR level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    @Override
    public void error(String format, Object arg1, Object arg2)
    {
        if (isLoggable(Level.SEVERE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.logging(Level.SEVERE, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the ERROR level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arguments a list of 3 or more arguments
     */
    @Override
    public void error(String format, Object... arguments)
    {
        if (isLoggable(Level.SEVERE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arguments);
            this.logging(Level.SEVERE, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Is the logger instance enabled for the WARN level?
     * 
     * @return True if this Logger is enabled for the WARN level, false otherwise.
     */
    @Override
    public boolean isWarnEnabled()
    {
        return isLoggable(Level.WARNING);
    }    
    
    
    /**
     * Log a message at the WARN level.
     * 
     * @param msg the message string to be logged
     */
    @Override
    public void warn(String msg)
    {
        if (isLoggable(Level.WARNING)) this.logging(Level.WARNING, msg, null);
    }

    /**
     * Log an exception (throwable) at the WARN level with an accompanying message.
     * 
     * @param msg the message accompanying the exception
     * @param t the exception (throwable) to log
     */
    @Override
    public void warn(String msg, Throwable t)
    {
        if (isLoggable(Level.WARNING)) this.logging(Level.WARNING, msg, t);
    }     

    /**
     * Log a message at the WARN level according to the specified format and argument.
     * 
     * @param format the format string
     * @param arg the argument
     */
    @Override
    public void warn(String format, Object arg)
    {
        if (isLoggable(Level.WARNING))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.logging(Level.WARNING, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the WARN level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    @Override
    public void warn(String format, Object arg1, Object arg2)
    {
        if (isLoggable(Level.WARNING))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.logging(Level.WARNING, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the WARN level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arguments a list of 3 or more arguments
     */
    @Override
    public void warn(String format, Object... arguments)
    {
        if (isLoggable(Level.WARNING))
        {
            FormattingTuple ft = MessageFormatter.format(format, arguments);
            this.logging(Level.WARNING, ft.getMessage(), ft.getThrowable());
        }        
    }



    /**
     * Is the logger instance enabled for the INFO level?
     * 
     * @return True if this Logger is enabled for the INFO level, false otherwise.
     */
    @Override
    public boolean isInfoEnabled()
    {
        return isLoggable(Level.INFO);
    }


    /**
     * Log a message at the INFO level.
     * 
     * @param msg the message string to be logged
     */
    @Override
    public void info(String msg)
    {
        if (isLoggable(Level.INFO)) this.logging(Level.INFO, msg, null);
    }

    /**
     * Log an exception (throwable) at the INFO level with an accompanying message.
     * 
     * @param msg the message accompanying the exception
     * @param t the exception (throwable) to log
     */
    @Override
    public void info(String msg, Throwable t)
    {
        if (isLoggable(Level.INFO)) this.logging(Level.INFO, msg, t);
    }     


    /**
     * Log a message at the INFO level according to the specified format and argument.
     * 
     * @param format the format string
     * @param arg the argument
     */
    @Override
    public void info(String format, Object arg)
    {
        if (isLoggable(Level.INFO))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.logging(Level.INFO, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the INFO level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    @Override
    public void info(String format, Object arg1, Object arg2)
    {
        if (isLoggable(Level.INFO))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.logging(Level.INFO, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the INFO level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arguments a list of 3 or more arguments
     */
    @Override
    public void info(String format, Object... arguments)
    {
        if (isLoggable(Level.INFO))
        {
            FormattingTuple ft = MessageFormatter.format(format, arguments);
            this.logging(Level.INFO, ft.getMessage(), ft.getThrowable());
        }        
    } 
    
    
    /**
     * Is the logger instance enabled for the DEBUG level?
     * 
     * @return True if this Logger is enabled for the DEBUG level, false otherwise.
     */
    @Override
    public boolean isDebugEnabled()
    {
        return isLoggable(Level.FINE);
    }    
    
    
    /**
     * Log a message at the DEBUG level.
     * 
     * @param msg the message string to be logged
     */
    @Override
    public void debug(String msg)
    {
        if (isLoggable(Level.FINE)) this.logging(Level.FINE, msg, null);
    }

    /**
     * Log an exception (throwable) at the DEBUG level with an accompanying message.
     * 
     * @param msg the message accompanying the exception
     * @param t the exception (throwable) to log
     */
    @Override
    public void debug(String msg, Throwable t)
    {
        if (isLoggable(Level.FINE)) this.logging(Level.FINE, msg, t);
    }     

    /**
     * Log a message at the DEBUG level according to the specified format and argument.
     * 
     * @param format the format string
     * @param arg the argument
     */
    @Override
    public void debug(String format, Object arg)
    {
        if (isLoggable(Level.FINE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.logging(Level.FINE, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the DEBUG level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    @Override
    public void debug(String format, Object arg1, Object arg2)
    {
        if (isLoggable(Level.FINE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.logging(Level.FINE, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the DEBUG level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arguments a list of 3 or more arguments
     */
    @Override
    public void debug(String format, Object... arguments)
    {
        if (isLoggable(Level.FINE))
        {
            FormattingTuple ft = MessageFormatter.format(format, arguments);
            this.logging(Level.FINE, ft.getMessage(), ft.getThrowable());
        }        
    }    


    /**
     * Is the logger instance enabled for the TRACE level?
     * 
     * @return True if this Logger is enabled for the TRACE level, false otherwise.
     */
    @Override
    public boolean isTraceEnabled()
    {
        return isLoggable(Level.FINEST);
    }    
    
    
    /**
     * Log a message at the TRACE level.
     * 
     * @param msg the message string to be logged
     */
    @Override
    public void trace(String msg)
    {
        if (isLoggable(Level.FINEST)) this.logging(Level.FINEST, msg, null);
    }

    /**
     * Log an exception (throwable) at the TRACE level with an accompanying message.
     * 
     * @param msg the message accompanying the exception
     * @param t the exception (throwable) to log
     */
    @Override
    public void trace(String msg, Throwable t)
    {
        if (isLoggable(Level.FINEST)) this.logging(Level.FINEST, msg, t);
    }     


    /**
     * Log a message at the TRACE level according to the specified format and argument.
     * 
     * @param format the format string
     * @param arg the argument
     */
    @Override
    public void trace(String format, Object arg)
    {
        if (isLoggable(Level.FINEST))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.logging(Level.FINEST, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the TRACE level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arg1 the first argument
     * @param arg2 the second argument
     */
    @Override
    public void trace(String format, Object arg1, Object arg2)
    {
        if (isLoggable(Level.FINEST))
        {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.logging(Level.FINEST, ft.getMessage(), ft.getThrowable());
        }        
    }

    /**
     * Log a message at the TRACE level according to the specified format and arguments.
     * 
     * @param format the format string
     * @param arguments a list of 3 or more arguments
     */
    @Override
    public void trace(String format, Object... arguments)
    {
        if (isLoggable(Level.FINEST))
        {
            FormattingTuple ft = MessageFormatter.format(format, arguments);
            this.logging(Level.FINEST, ft.getMessage(), ft.getThrowable());
        }        
    }      
    
    
    
    
    Level getLevel()
    {
        return this.level;
    }
    
    void setLevel(Level level)
    {
        this.level = level;
    }
    
    /**
     * Walks up from this logger. The first non-root logger with a non-null level wins. If the walk
     * reaches the root, a per-job level from LogManager overrides the root's own level. For
     * example, child "a.b" with a null level under "a" set to FINE makes FINE the threshold, and
     * the job level is never consulted.
     */
    protected boolean isLoggable(Level level)
    {
        Level loggerLevel = null;
        for(IGateLogger logger = this ; null != logger; logger = logger.parent)
        {
            // Only the root looks at the job level. An explicit level on a child therefore takes
            // precedence over the job level.
            if (null == logger.parent)
            {
                Level jobLevel = LogManager.getJobLogLevel();
                loggerLevel = (null != jobLevel ? jobLevel : logger.level);
            }
            else
            {
                loggerLevel = logger.level;
                if (null != loggerLevel) break;
            }
        }
        
        // The comparison uses java.util.logging order (FINEST=300 < FINE=500 < INFO=800 <
        // WARNING=900 < SEVERE=1000). With a threshold of INFO, debug() at 500 is rejected and
        // warn() at 900 passes.
        return level.intValue() >= loggerLevel.intValue();
    }
    
    /**
     * Publishes one record to this logger's handlers, then to each ancestor's handlers, until a
     * logger with additive=false is reached. That logger's handlers still receive the record. The
     * level is not rechecked against ancestors; the handlers apply their own filtering.
     */
    protected void logging(Level level, String msg, Throwable t)
    {
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(this.getName());
        record.setThrown(t);
        // Source class and method are blanked so handlers do not try to infer the caller from the
        // stack.
        record.setSourceClassName("");
        record.setSourceMethodName("");
        
        for(IGateLogger logger = this ; null != logger; logger = logger.parent)
        {
            for (IGateHandler iGateHandler : logger.handlers)
            {
                iGateHandler.publish(record);
            }
            if (!logger.additive) break;
        }
    }
}
