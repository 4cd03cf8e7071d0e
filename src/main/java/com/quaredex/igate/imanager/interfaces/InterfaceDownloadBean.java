/*
 * Contract for writing a list of interfaces, with the filter that selected them, as a downloadable
 * file in the HTTP response.
 */
package com.quaredex.igate.imanager.interfaces;

import com.quaredex.igate.repository.meta.Interface;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InterfaceDownloadBean {
	void downloadFile(HttpServletRequest servletRequest, HttpServletResponse response, Interface entity, List<Interface> list) throws Exception;
}
