/*
 * Adapts any object to IStorage by calling its get, exists and set methods through reflection, so
 * the driver need not implement the interface. Each call looks its method up by name and parameter
 * types, then unwraps exceptions the driver throws.
 */
package cn.priverex.mixed.sdk.storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 存储适配器
 */
public class StorageProxy implements IStorage {
	private String driverFullClassName = "";
	private Object driver = null;

	public StorageProxy(Object driverObject) {
		String className = driverObject.getClass().getName();
		// The name is cut at the first "$", so "a.Driver$1" becomes "a.Driver"; index > 0 keeps a
		// name that starts with "$".
		int index = className.indexOf("$");
		if (index > 0) {
			className = className.substring(0, index);
		}
		this.driverFullClassName = className;
		this.driver = driverObject;
	}

	public StorageProxy(Object driverObject, String driverFullClassName) {
		this.driverFullClassName = driverFullClassName;
		this.driver = driverObject;
	}

	public String getDriverFullClassName() {
		return this.driverFullClassName;
	}

	public byte[] get(String key) throws Throwable {
		Method method = this.getMethod("get", String.class);
		method.setAccessible(true);
		try {
			return (byte[]) method.invoke(this.driver, key);
		} catch (InvocationTargetException e) {
			// Rethrows the driver's own exception instead of the reflection wrapper.
			throw e.getTargetException();
		}
	}

	public boolean exists(String key) throws Throwable {
		Method method = this.getMethod("exists", String.class);
		method.setAccessible(true);
		try {
			return (Boolean) method.invoke(this.driver, key);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	public String set(byte[] data, String key) throws Throwable {
		Method method = this.getMethod("set", byte[].class, String.class);
		method.setAccessible(true);
		try {
			return (String) method.invoke(this.driver, data, key);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private Method getMethod(String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
		Class<?> clazz = driver.getClass();
		try {
			return clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			// Falls back to non-public methods declared on the driver's own class; setAccessible
			// in each caller then allows invoking them.
			return clazz.getDeclaredMethod(methodName, parameterTypes);
		}
	}
}
