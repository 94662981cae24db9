/*
 * Callback that receives each parsed request together with the client's output stream.
 */
package com.huawei.android.airsharing.hisight.cast;

import java.io.OutputStream;

public interface RequestHandler {
    void handleRequest(OutputStream outputStream, HttpRequest httpRequest);
}
