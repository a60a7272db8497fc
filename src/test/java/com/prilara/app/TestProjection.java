/*
 * Builds the result Intent of a screen-capture prompt, with a Binder stored under
 * MediaProjectionManager.EXTRA_MEDIA_PROJECTION that has a dynamic-proxy IMediaProjection
 * attached. Because the binder is local, a reader gets the proxy back directly.
 */
package com.prilara.app;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * The device's screen-capture consent for tests: the result the system's capture prompt returns,
 * carrying a media projection token, as MediaProjectionManager.getMediaProjection reads it.
 */
public class TestProjection {
    public static Intent consent() {
        Binder binder = new Binder();
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // Dispatches on the method name: asBinder returns the binder,
                    // applyVirtualDisplayFlags returns its flags argument, getTaskId returns -1,
                    // and the capability and validity checks return true; any other boolean method
                    // returns false and the rest return null.
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // attachInterface makes queryLocalInterface with this descriptor return the proxy, so no
        // transaction is made.
        binder.attachInterface(token, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }
}
