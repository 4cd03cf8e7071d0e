package com.quaredex.imanager.controller;

import com.quaredex.imanager.session.UserSession;
import com.quaredex.imanager.view.ViewMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

import javax.management.MBeanException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

/**
 * Base of the console's controllers: the logger, the user's session state and the error and view
 * mode helpers of the JSON view.
 */
public abstract class BaseController {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * The signed-in user's session state.
	 */
	@Autowired
	protected UserSession httpSession;

	/**
	 * Returns the cause that tells what went wrong, past the wrappers of reflection, proxies,
	 * futures, JMX and transactions, for the model's "error"; null stays null.
	 */
	protected Throwable unwrapThrowable(Throwable th) {
		// The loop stops at the first throwable without a cause, so the deepest wrapper that has
		// no cause is returned. A plain RuntimeException counts as a wrapper only when its message
		// equals its cause's toString(), as new RuntimeException(cause) sets it.
		while (null != th && null != th.getCause() && (th instanceof InvocationTargetException || th instanceof UndeclaredThrowableException
				|| th instanceof ExecutionException || th instanceof MBeanException || th instanceof RuntimeMBeanException
				|| th instanceof RuntimeErrorException || (RuntimeException.class == th.getClass() && th.getCause().toString().equals(th.getMessage()))))
			th = th.getCause();
		// The full stack trace is logged only at debug; the model gets just the unwrapped
		// throwable.
		if (null != th && logger.isDebugEnabled())
			logger.debug(th.toString(), th);
		return th;
	}

	/**
	 * Starts the model of a screen in read-only mode; handlers that find the user may write set
	 * {@link ViewMode#Open} after it.
	 */
	protected void initMode(HttpServletRequest request, Model model) {
		// The attribute name comes from the ViewMode class, so a later ViewMode added to the model
		// replaces this one.
		model.addAttribute(ViewMode.View);
	}
}
