/*
 * Subclass of AsyncHttpClient whose second constructor passes the HTTP and HTTPS ports, two BKS
 * keystore file names and their passwords to HTTP.getSchemeRegistry and gives the resulting
 * registry to the parent.
 */
package com.ralnonia.custservice.net;

import com.loopj.android.http.AsyncHttpClient;

import platform.ryx.mars.net.HTTP;

public class RYXAsyncHttpClient extends AsyncHttpClient {

    public RYXAsyncHttpClient(){
        super();
    }

    public RYXAsyncHttpClient(int httpPort,int httpsPort,
                              String caBksFileName,String caBksExportPwd,
                              String clientBksFileName,String clientBksExportPwd){
        super(HTTP.getSchemeRegistry(httpPort,httpsPort,caBksFileName,caBksExportPwd,clientBksFileName,clientBksExportPwd));
    }
}
