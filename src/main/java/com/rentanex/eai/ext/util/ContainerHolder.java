/*
 * Holds one static Spring ApplicationContext for code that cannot get it injected; Spring fills it
 * through setApplicationContext when this class is declared as a bean, or setContainer can set it
 * directly.
 */
package com.rentanex.eai.ext.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ContainerHolder implements ApplicationContextAware {
	
	//目前只是处理spring容器

	private static ApplicationContext springContext = null;

	/**
	 * @return the springContext
	 */
	public static ApplicationContext getContainer() {
		// Returns null until one of the setters has run.
		return springContext;
	}

	/**
	 * @param context the springContext to set
	 */
	public static void setContainer(ApplicationContext context) {
		springContext = context;
	}

	/**
	 * 作为bean声明时，由启动的spring容器设置自身
	 */
	public void setApplicationContext(ApplicationContext context) {
		setContainer(context);
	}
	
	
}
