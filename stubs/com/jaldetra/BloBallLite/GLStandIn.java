package com.jaldetra.BloBallLite;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL device, which the host here does not have: a GL10 that answers
 * glGetString with a plain name and does nothing for every other call.
 */
public class GLStandIn {
	public static GL10 create() {
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString") ? "GL stand-in" : null);
	}
}
