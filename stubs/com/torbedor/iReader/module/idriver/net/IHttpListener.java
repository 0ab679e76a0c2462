// Stand-in for the host's HTTP listener: event 0 error, 5 body string, 10 response headers.
package com.torbedor.iReader.module.idriver.net;

public interface IHttpListener {
    void onHttpEvent(int what, Object msg);
}
