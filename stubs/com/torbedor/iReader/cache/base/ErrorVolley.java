// Stand-in for the host's image cache error.
package com.torbedor.iReader.cache.base;

public class ErrorVolley extends Exception {
    public ErrorVolley(String message) {
        super(message);
    }
}
