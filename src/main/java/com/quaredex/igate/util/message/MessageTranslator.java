package com.quaredex.igate.util.message;

import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.ExceptionCode;
import com.quaredex.igate.repository.meta.StandardCode;
import com.quaredex.igate.repository.meta.StandardCodePK;
import com.quaredex.imanager.message.MessageLog;

import java.text.MessageFormat;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Message Translator
 *
 */
@Component
public class MessageTranslator
{
    //-------------------------------------------------------------------------
    // Static variables
    //-------------------------------------------------------------------------

    private static MessageTranslator SINGLETON;

    //-------------------------------------------------------------------------
    // Static constants
    //-------------------------------------------------------------------------

    protected static final Log logger = LogFactory.getLog(MessageTranslator.class);

    //-------------------------------------------------------------------------
    // Injected java beans
    //-------------------------------------------------------------------------

    @Autowired
    @Qualifier("exceptionCode")
    protected Meta<String, ExceptionCode> exceptionCache;
    @Autowired
    @Qualifier("standardCode")
    protected Meta<StandardCodePK, StandardCode> codeCache;

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    /**
     * Exception에 대한 표준코드를 얻어온다.<br>
     * <br>
     * 지정한 Exception이 IGateException인 경우 유효한 표준코드인 경우 해당 코드를 리턴하고<br>
     * 지정한 Exception이 IGateException이 아니거나 유효한 코드가 아닌 경우 표준코드 EGRT0000를 리턴한다.<br>
     * Exception이 지정되지 않은 경우에도 동일하게 EGRT0000를 리턴한다.
     */
    public static String getStandardCode(Throwable cause)
    {
    	return getStandardCode(cause, true);
    }

    /**
     * With useUnknown false, an unmapped IGateException code returns null, while any other cause
     * still gets the EGRT0000 standard code.
     */
    public static String getStandardCode(Throwable cause, boolean useUnknown)
    {
        // Check caller passed cause
        if (cause instanceof IGateException)
        {
            try
            {
                // Return specified standard code
                ExceptionCode codeInfo = (ExceptionCode) ((MetaManager) (Object) SINGLETON.exceptionCache).getInternal(((IGateException)cause).code);
                if (null != codeInfo)
                    return codeInfo.getStandardCode();

                // Cannot found it and case the flag is false -> null
                if (!useUnknown)
                    return null;
            }
            catch (Throwable e)
            {
                if (logger.isErrorEnabled())
                    logger.error(e.getMessage(), e);

                ExceptionManager.handleException(e);
                // A lookup failure yields null even when useUnknown is true; callers must handle
                // null from every overload.
                return null;
            }
        }

        // Reached both for non-IGateException causes, including null, and for IGateException codes
        // with no mapping when useUnknown is true.
        try
        {
            // Return unknown standard code
            return SINGLETON.exceptionCache.get("EGRT0000").getStandardCode();
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }
    }

    public static String getStandardCode(String adapterId, String localCode)
    {
    	return getStandardCode(adapterId, localCode, true);
    }

    public static String getStandardCode(String adapterId, String localCode, boolean useUnknown)
    {
        try
        {
            // Linear scan over every cached key; the first entry for this adapter whose local code
            // matches wins, so duplicate local codes resolve by key iteration order.
            for (StandardCodePK key : SINGLETON.codeCache.getKeys())
            {
                if (!key.getAdapterId().equals(adapterId))
                    continue;

                StandardCode code = SINGLETON.codeCache.get(key);
                // Calling equals on localCode means a null localCode throws inside the try and
                // returns null rather than the unknown code.
                if (localCode.equals(code.getLocalCode()))
                    return code.getPk().getStandardCode();
            }
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }

        // Cannot found it and case the flag is false -> null
        if (!useUnknown)
            return null;

        try
        {
            // Return unknown standard code
            return SINGLETON.exceptionCache.get("EGRT0000").getStandardCode();
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }
    }

    public static String getLocalCode(String standardCode, String adapterId)
    {
        try
        {
            // Exact lookup only; unlike getStandardMessage there is no fallback to the server
            // adapter or to EGRT0000.
            StandardCode codeInfo = (StandardCode) ((MetaManager) (Object) SINGLETON.codeCache).getInternal(new StandardCodePK(standardCode, adapterId));
            return null != codeInfo ? codeInfo.getLocalCode() : null;
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }
    }

    /**
     * 지정한 표준코드에 대한 Locale 메시지를 얻어온다.<br>
     * <br>
     * 지정한 Adapter ID의 표준코드가 존재하지 않는 경우,<br>
     * 서버에서 사용하는 Adapter ID의 표준코드를 이용하여 메시지를 구성하고,<br>
     * 그래도 존재하지 않는 경우 EGRT0000의 표준코드를 이용하여 메시지를 구성한다.<br>
     */
    public static String[] getStandardMessage(String standardCode, String adapterId, String locale)
    {
    	return getStandardMessage(standardCode, adapterId, locale, true, true);
    }

    /**
     * Resolution order: caller's adapter, then server adapter when useServer, then EGRT0000
     * through the same two steps when useUnknown; any exception returns null.
     */
    public static String[] getStandardMessage(String standardCode, String adapterId, String locale,
                                              boolean useServer, boolean useUnknown)
    {
        StandardCode codeInfo = null;

        try
        {
            // Find standard code that caller specified
            codeInfo = SINGLETON.findStandardCode(standardCode, adapterId, useServer);
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }

        // The fallback is looked up with the same adapter and server fallback rules, so it can
        // still end as null if EGRT0000 has no entry for either adapter.
        try
        {
            // Find standard code of the unknown exception code
            if ((null == codeInfo) && useUnknown)
                codeInfo = SINGLETON.findStandardCode(SINGLETON.exceptionCache.get("EGRT0000").getStandardCode(),
                                                      adapterId,
                                                      useServer);
        }
        catch (Throwable e)
        {
            if (logger.isErrorEnabled())
                logger.error(e.getMessage(), e);

            ExceptionManager.handleException(e);
            return null;
        }

        return (null == codeInfo) ? null : codeInfo.getMessage(locale);
    }

    /**
     * 메시지를 전달받은 파라미터와 결합하여 Locale-Sensitive 문자열을 구성한다.<br>
     * <br>
     * 해당 메소드는 내부의 {@link java.text.MessageFormat} 클래스에서 {@link Locale} 클래스를 사용하도록 구성되어 있으며,
     * 구성 및 실패시의 결과는 {@link java.text.MessageFormat} 의 결과와 동일하다.<br>
     * <br>
     * 지정한 파라미터 중 결합에 사용하지 않는 항목이 있는 경우에는 그 항목만큼을 생략한다.
     */
    public static String formatStandardMessage(String message, Locale locale, Object... arguments)
    {
    	// A new MessageFormat is built per call, since MessageFormat instances are not
    	// thread-safe; a malformed pattern throws IllegalArgumentException to the caller.
    	return (new MessageFormat(message, locale)).format(arguments);
    }

    /**
     * The static methods reach the injected caches through SINGLETON, so calling them before this
     * runs throws NullPointerException.
     */
    @PostConstruct
    public void initialize()
    {
        // Set self-reference
        SINGLETON = this;

        // Info message that indicates successfully initialized
        if (logger.isInfoEnabled())
            MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
    }

    //-------------------------------------------------------------------------
    // Member methods
    //-------------------------------------------------------------------------

    private StandardCode findStandardCode(String standardCode, String adapterId, boolean useServer)
    	throws IGateException
    {
    	// Find passed standard code specified with caller configured adapter id
        StandardCode codeInfo = (StandardCode) ((MetaManager) (Object) SINGLETON.codeCache).getInternal(new StandardCodePK(standardCode, adapterId));

        // Find passed standard code specified with server configured adapter id
        if ((null == codeInfo) && useServer)
        	codeInfo = (StandardCode) ((MetaManager) (Object) SINGLETON.codeCache).getInternal(new StandardCodePK(standardCode, PropertyContext.getValue("IgtOption.Runtime", "Adapter", (String)null)));

        // Null when neither adapter has the code; IGateException from the cache propagates to the
        // static caller, which logs it and returns null.
        return codeInfo;
    }
}
