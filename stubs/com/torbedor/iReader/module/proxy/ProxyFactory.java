// Stand-in for the host's proxy factory: gives the plug-in the host's service by its class.
package com.torbedor.iReader.module.proxy;

public class ProxyFactory {

    public static <T> T createProxy(Class<T> proxyClass) {
        try {
            return proxyClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no proxy " + proxyClass, e);
        }
    }
}
