// Stand-in for AndroidVideoCache (com.danikula.videocache.HttpProxyCacheServer): no local caching
// proxy runs here, so the proxy url is the original url.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
