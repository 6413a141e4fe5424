/*
 * Hands out two lazily created, process-wide ThreadPoolProxy instances, one for general work and
 * one for downloads. Each is built on its first request and returned unchanged on every later
 * call.
 */
package com.tutk.kalay.push;

import com.tutk.kalay.ThreadPoolProxy;

public class ThreadPoolProxyFactory {
    static ThreadPoolProxy normalThreadPoolProxy;
    static ThreadPoolProxy downloadThreadPoolProxy;

    public static ThreadPoolProxy createNormalThreadPoolProxy(){
        if (normalThreadPoolProxy == null){
            // Both pools lock on the class object, so creating one briefly blocks creating the
            // other; the inner check stops two racing callers from both constructing.
            synchronized (ThreadPoolProxyFactory.class){
                if (normalThreadPoolProxy == null)
                    normalThreadPoolProxy = new ThreadPoolProxy(5, 5, 3000);
            }
        }
        return normalThreadPoolProxy;
    }

    public static ThreadPoolProxy createDownloadThreadPoolProxy(){
        if (downloadThreadPoolProxy == null){
            synchronized (ThreadPoolProxyFactory.class){
                if (downloadThreadPoolProxy == null)
                    downloadThreadPoolProxy = new ThreadPoolProxy(3, 3, 3000);
            }
        }
        return downloadThreadPoolProxy;
    }
}
