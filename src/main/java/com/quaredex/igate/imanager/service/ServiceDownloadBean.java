/*
 * Writes a list of services into the HTTP response as a downloadable file, given the search object
 * that produced the list.
 */
package com.quaredex.igate.imanager.service;

import com.quaredex.igate.repository.meta.Service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServiceDownloadBean {

	public void downloadFile(HttpServletRequest servletRequest, HttpServletResponse response, Service serviceObject,
			List<Service> serviceList) throws Exception;
}
