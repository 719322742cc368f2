package com.rentanex.eai.ext.util;

import org.springframework.context.ApplicationContext;

public class ContainerHolder {
	
	//目前只是处理spring容器

	private static ApplicationContext springContext = null;

	/**
	 * @return the springContext
	 */
	public static ApplicationContext getContainer() {
		return springContext;
	}

	/**
	 * @param context the springContext to set
	 */
	public static void setContainer(ApplicationContext context) {
		springContext = context;
	}
	
	
}
