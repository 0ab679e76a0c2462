// Stand-in for the host's plug-in callback type, handed to transact calls.
package com.torbedor.iReader.module.idriver;

public interface Callback {
}
