/*
 * Binds the generic meta repository to the JavaProject entity class, so its inherited data access
 * works on JavaProject records keyed by String.
 */
package com.quaredex.igate.imanager.javaproject;

import com.quaredex.igate.repository.meta.JavaProject;
import com.quaredex.imanager.repository.MetaRepository;

import org.springframework.stereotype.Repository;

@Repository
public class JavaProjectRepository extends MetaRepository<String, JavaProject> {

	public JavaProjectRepository() {
		super(JavaProject.class);
	}
}
