/*
 * Keeps a process-wide registry that maps each CLASSTYPE to a ClassLoader, filled by wrapping a
 * loader and its type in an ExternalClass and passing it to addExtClass. The map holds one loader
 * per type: adding again replaces the entry and returns the previous loader, or null if there was
 * none.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

public class ExternalClass{
	private static Map<CLASSTYPE, ClassLoader> extClasses = new HashMap<>();

	private ClassLoader classLoader = null;
	private CLASSTYPE classType = null;

	public static ClassLoader addExtClass(ExternalClass extClass) {
		return extClasses.put(extClass.getClassType(), extClass.getClassLoader());
	}

	/**
	 * Returns the loader that was removed, or null when none was registered for the type.
	 */
	public static ClassLoader delExtClass(CLASSTYPE type) {
		return extClasses.remove(type);
	}

	public static ClassLoader getExtClass(CLASSTYPE type) {
		return extClasses.get(type);
	}

	public enum CLASSTYPE {
		UART_CASIO_VR100,
		UART_CASIO_VR7000,
	}

	public ExternalClass(ClassLoader classLoader, CLASSTYPE classType) {
		this.classLoader = classLoader;
		this.classType = classType;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public CLASSTYPE getClassType() {
		return classType;
	}
}
