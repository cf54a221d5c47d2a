/*
 * Consumes an HTTP response body; the parsed value is then read back through getResult.
 */
package com.belretra.cp.common.privateaudio.remote;

import java.io.InputStream;

interface ResponseListener<T> {

    public void onResponse(InputStream response);

    public T getResult();
}
