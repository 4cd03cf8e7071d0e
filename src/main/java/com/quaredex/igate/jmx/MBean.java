/*
 * A type annotation kept at runtime so that MBeanInfoAssembler can find the interfaces marked for
 * JMX export by reflection.
 */
package com.quaredex.igate.jmx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MBean {
	
}
