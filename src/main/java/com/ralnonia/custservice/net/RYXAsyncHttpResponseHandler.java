/*
 * Subclass of AsyncHttpResponseHandler that adds nothing, so it behaves exactly like its parent.
 */
package com.ralnonia.custservice.net;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class RYXAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
}
