package com.quaredex.imanager.view;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageGenerator;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.util.ClassUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Renders the model of the data handlers as one JSON object (bean jsonViewResolver): each model
 * attribute under its name, "result" ("success" or "error") and "error" as a list of
 * {code, field, message} built from the Throwable or the binding errors. Form objects bound from the
 * request (under their class's property name) and binding results without errors are left out; binding
 * errors put under a name of their own (AdapterWizardController's "bindingResult") are listed under it,
 * and those a handler returned on are the "error" when it put none. It resolves every view name but
 * forward: and redirect: ones to itself.
 */
@Component("jsonViewResolver")
public class JsonViewResolver implements ViewResolver, View {
	public static final String CONTENT_TYPE = "application/json;charset=UTF-8";

	/**
	 * Whether errors carry the stack trace instead of the exception text.
	 */
	public static boolean showStackTrace = false;

	@Override
	public View resolveViewName(String viewName, Locale locale) {
		// Returning null for forward: and redirect: lets a later resolver in the chain take them.
		// Every other name renders as JSON, whether or not a template exists.
		return viewName.startsWith("forward:") || viewName.startsWith("redirect:") ? null : this;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObjectNode root = JsonMarshaller.objectMapper.createObjectNode();
		boolean error = false;
		if (null != model) {
			for (Map.Entry<String, ?> entry : model.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				// Errors under "error" skip this branch and go through the "error" branch below.
				// Errors without errors fall through to the checks after it.
				if (value instanceof Errors && ((Errors) value).hasErrors() && !"error".equals(key)) {
					// Under its own name, or as the "error" of a handler that returned on them.
					if (!key.startsWith(BindingResult.MODEL_KEY_PREFIX))
						root.set(key, errors(value));
					else if (!model.containsKey("error") && !error)
						root.set("error", errors(value));
					// Any binding errors make the result "error", even ones that are not rendered.
					error = true;
					continue;
				}
				// Form objects bound from the request sit under their conventional name.
				if (key.startsWith(BindingResult.MODEL_KEY_PREFIX)
						|| (null != value && !(value instanceof Enum) && key.equals(ClassUtils.getShortNameAsProperty(value.getClass()))))
					continue;
				// "error" always renders as a list, and the result is "error" even when the value
				// is null: errors(null) is an empty array.
				if ("error".equals(key)) {
					error = true;
					root.set(key, errors(value));
				} else {
					root.set(key, JsonMarshaller.objectMapper.valueToTree(value));
				}
			}
		}
		// Set after the loop, so it overrides a model attribute named "result".
		root.put("result", error ? "error" : "success");
		// The content type must be set before the first byte is written.
		response.setContentType(CONTENT_TYPE);
		JsonMarshaller.objectMapper.writeValue(response.getOutputStream(), root);
	}

	/**
	 * An Errors or a Throwable becomes {code, field, message} entries. A Collection is converted
	 * by Jackson and must map to an array node. Any other value gives one entry holding only its
	 * toString() as message. Null gives an empty array.
	 */
	private static ArrayNode errors(Object value) {
		ArrayNode array = JsonMarshaller.objectMapper.createArrayNode();
		if (value instanceof Errors) {
			for (ObjectError objectError : ((Errors) value).getAllErrors()) {
				ObjectNode node = array.addObject();
				node.put("code", objectError.getCode());
				// Object-level errors have no field, so "field" is JSON null.
				node.put("field", objectError instanceof FieldError ? ((FieldError) objectError).getField() : null);
				node.put("message", MessageGenerator.getMessage(objectError.getCode(), objectError.getDefaultMessage(), objectError.getArguments()));
			}
		} else if (value instanceof Throwable) {
			Throwable th = (Throwable) value;
			ObjectNode node = array.addObject();
			// An IGateException carries its own code; any other throwable uses its simple class
			// name, e.g. "IllegalStateException".
			node.put("code", th instanceof IGateException ? ((IGateException) th).code : th.getClass().getSimpleName());
			node.putNull("field");
			// showStackTrace wins over both. toString() gives the class name before the message.
			node.put("message", showStackTrace ? ExceptionUtils.getStackTrace(th) : th instanceof IGateException ? th.getMessage() : th.toString());
		} else if (value instanceof Collection) {
			array.addAll((ArrayNode) JsonMarshaller.objectMapper.valueToTree(value));
		} else if (null != value) {
			array.addObject().put("message", value.toString());
		}
		return array;
	}
}
