/*
 * Handles GET requests under /app by forwarding them inside the server to /index.htm, so the
 * browser keeps its /app URL while receiving the index page as UTF-8 HTML.
 */
package com.quaredex.imanager.app;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ "/app/*", "/app/**" })
public class AppController {
	/**
	 * Forwards every request under /app to the index page.
	 */
	@GetMapping
	public String goIndexPage(HttpServletResponse response) {
		response.setContentType("text/html;charset=UTF-8");
		return "forward:/index.htm";
	}
}
