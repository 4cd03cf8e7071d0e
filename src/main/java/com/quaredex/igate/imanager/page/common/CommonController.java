/*
 * Serves small read-only lookups for manager pages: message bundles, session validity, custom
 * script and page-info files, a configuration file, the window title and logo names, plus view
 * routing for custom pages. Each data handler reports through the Spring model, with its result
 * under "object" or, when validation or reading fails, the unwrapped throwable under "error"
 * rather than letting it escape. File reads resolve through the servlet context and decode as
 * UTF-8, while bundles load from the classpath via the resource loader.
 */
package com.quaredex.igate.imanager.page.common;

import com.quaredex.igate.util.message.MessageSource;
import com.quaredex.imanager.controller.BaseController;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.HandlerMapping;

@Controller
@RequestMapping(CommonController.URI)
public class CommonController extends BaseController {

	public static final String URI = "/igate/page/common";

	@Autowired
	private ResourceLoader resourceLoader;
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Both logo names come from JVM system properties and stay null when the property is unset;
	 * getLogoFileName returns them as they are.
	 */
	@Value("#{systemProperties['imanager.login.logo.file.name'] ?: null}")
	private String loginLogoFileName;
	
	@Value("#{systemProperties['imanager.menu.logo.file.name'] ?: null}")
	private String menuLogoFileName;
	
	@GetMapping(path = "/messages")
	public void getMessages(@RequestParam String locale, Model model) {
		
		// locale must not leave the bundle directory
		if (locale.contains("..") || locale.contains("/") || locale.contains("\\")) {
			
			model.addAttribute("error", unwrapThrowable(new IllegalArgumentException(locale)));
			return;
			
		}
		
		// The resource name is plain concatenation, so locale "ko" with bundle name "messages"
		// resolves classpath:messages_ko.properties; a missing bundle fails in getInputStream and
		// lands in the catch as "error".
		try (InputStream is = resourceLoader.getResource("classpath:" + messageSource.getBundleName() + "_" + locale + ".properties").getInputStream()) {
			
			Properties properties = new Properties();
			properties.load(is);
			
			// The loaded Properties entries are copied into a plain HashMap so the model holds an
			// ordinary map of keys and values.
			Map<Object, Object> object = new HashMap<>(properties);
			
			model.addAttribute("object", object);
			
		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}
		
	}
	
	@GetMapping(path = "/validateSession")
	public void validateSession(HttpServletRequest request, Model model) {
		
		try {
			
			// A session counts as valid only when the inherited httpSession reports a non-null
			// user id; the result is a bare boolean.
			boolean valid = null != httpSession.getUserId();
			model.addAttribute("object", valid);
			
		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}
		
	}

	@GetMapping(path = "/setInfo")
	public void getCommonSetInfo(HttpServletRequest request, @RequestParam String menuUrl, Model model) {

		// menuUrl must not leave the custom script directory
		if (menuUrl.contains("..")) {
			
			model.addAttribute("error", unwrapThrowable(new IllegalArgumentException(menuUrl)));
			return;
			
		}

		// The path is plain concatenation, so menuUrl "/a/b" maps to /custom/js/a/b.js under the
		// web app root; a missing or unreadable file becomes the "error" attribute.
		try (InputStream is = new FileInputStream(request.getServletContext().getRealPath("/custom/js" + menuUrl + ".js"))) {

			String object = IOUtils.toString(is, StandardCharsets.UTF_8);
			
			model.addAttribute("object", object);
			

		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

	}
	
	@GetMapping(path = "/pageInfo")
	public void getPageInfo(HttpServletRequest request, @RequestParam String menuUrl, Model model) {

		// menuUrl must not leave the page info directory
		if (menuUrl.contains("..")) {
			
			model.addAttribute("error", unwrapThrowable(new IllegalArgumentException(menuUrl)));
			return;
			
		}

		// Resolved like setInfo but under /WEB-INF/pageInfo, so "/a/b" reads
		// /WEB-INF/pageInfo/a/b.js.
		try (InputStream is = new FileInputStream(request.getServletContext().getRealPath("/WEB-INF/pageInfo" + menuUrl + ".js"))) {

			String object = IOUtils.toString(is, StandardCharsets.UTF_8);
			
			model.addAttribute("object", object);
			

		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

	}
	
	@GetMapping(path = "/custom/**")
	public String goCustomPage(HttpServletRequest request, Model model) {
		
		try {
			
			initMode(request, model);
			
			// The popupId parameter is copied to the model unchanged, and only when present.
			if (null != request.getParameter("popupId")) { // popup page
				
				model.addAttribute("popupId", request.getParameter("popupId"));
				
			}
			
			
		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

		// The view name is computed after the try, so it is returned even when initMode fails:
		// "/igate/page/common/custom/x/y.html" becomes "custom/x/y", and every ".html" occurrence
		// is removed, not just a trailing one.
		return ((String)request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)).replace("/igate/page/common/", "").replace(".html", "");
		
	}
	
	@GetMapping(path = "/columns")
	public void columns(HttpServletRequest request, Model model) {

		try (InputStream is = new FileInputStream(request.getServletContext().getRealPath("/iToolsConfig.xml"))) {
			
			String object = IOUtils.toString(is, StandardCharsets.UTF_8);
			
			model.addAttribute("object", object);

		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

	}
	
	@GetMapping(path = "/title")
	public void getTitle(HttpServletRequest request, Model model) {

		try {

			// With neither system property set this yields "[dev] - iManager";
			// imanager.title.format is a MessageFormat pattern whose {0} receives
			// imanager.title.name.
			String title = MessageFormat.format(System.getProperty("imanager.title.format", "[dev] - {0}"), System.getProperty("imanager.title.name", "iManager"));
			
			model.addAttribute("object", title);

		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

	}
	
	@GetMapping(path = "/logoFileName")
	public void getLogoFileName(HttpServletRequest request, Model model) {

		try {
			
			// Only the exact type "login" selects the login logo; any other value, or no type
			// parameter at all, returns the menu logo name.
			model.addAttribute("object", "login".equals(request.getParameter("type")) ? loginLogoFileName : menuLogoFileName);

		} catch (Throwable th) {
			
			model.addAttribute("error", unwrapThrowable(th));
			
		}

	}
	
}
