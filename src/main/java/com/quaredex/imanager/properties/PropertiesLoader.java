package com.quaredex.imanager.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.env.StandardEnvironment;

/**
 * Loads instance properties files into the system properties.
 */
public class PropertiesLoader {

	/**
	 * Loads each file in order and sets every key as a system property, with its ${...} placeholders
	 * resolved against the file and the system properties set so far, so a later file wins. A missing
	 * file is skipped.
	 * 
	 * @param paths
	 *            the properties files
	 */
	public static void load(String[] paths) {
		for (String path : paths) {
			Properties properties = new Properties();
			try (InputStream is = Files.newInputStream(Paths.get(path))) {
				properties.load(is);
			} catch (NoSuchFileException e) {
				// Only a missing file is skipped; any other read error stops the loop, with the
				// earlier files' keys already set.
				continue;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// A fresh environment per file sees the system properties as set so far, so ${...} in
			// this file can use keys of earlier files.
			MutablePropertySources mutablePropertySources = new StandardEnvironment().getPropertySources();
			mutablePropertySources.addFirst(new PropertiesPropertySource(path, properties));
			PropertySourcesPropertyResolver propertySourcesPropertyResolver = new PropertySourcesPropertyResolver(mutablePropertySources);
			for (String key : properties.stringPropertyNames()) {
				// Example: "home=/opt/a" and "log=${home}/log" set log to "/opt/a/log".
				System.setProperty(key, propertySourcesPropertyResolver.getProperty(key));
			}
		}
	}
}
