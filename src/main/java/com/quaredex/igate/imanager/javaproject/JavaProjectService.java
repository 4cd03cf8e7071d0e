/*
 * Cached meta service for JavaProject records, built on CachedMetaService with the name
 * "javaProject" and the number 3.
 */
package com.quaredex.igate.imanager.javaproject;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.JavaProject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JavaProjectService extends CachedMetaService<String, JavaProject> {

	public JavaProjectService() {
		super("javaProject", 3);
	}

	@Autowired
	public void setJavaProjectRepository(JavaProjectRepository javaProjectRepository) {
		// The repository comes in through this setter after construction, so it is not available
		// inside the constructor.
		setRepository(javaProjectRepository);
	}

}
