// Stand-in for the GL renderer: under Robolectric GLSurfaceView runs no render thread and there
// is no GL. This GL10 fills glReadPixels' buffer with the colour last given to glClearColor
// (RGBA bytes, as GL gives them); every other call does nothing.
package com.ralvetro.stubs;

import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL10 {
    private StandInGL10() {
    }

    public static GL10 create() {
        final int[] clearColor = new int[1];
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glClearColor":
                    // Unlike GL, values outside 0..1 are not clamped; 0.5 becomes round(127.5) =
                    // 128.
                    int r = Math.round((Float) args[0] * 255), g = Math.round((Float) args[1] * 255);
                    int b = Math.round((Float) args[2] * 255), a = Math.round((Float) args[3] * 255);
                    // The bytes R, G, B, A in memory, read back as one native-order int
                    clearColor[0] = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                            ? (a << 24) | (b << 16) | (g << 8) | r : (r << 24) | (g << 16) | (b << 8) | a;
                    return null;
                case "glReadPixels":
                    IntBuffer pixels = (IntBuffer) args[6];
                    for (int i = pixels.position(); i < pixels.limit(); i++) {
                        pixels.put(i, clearColor[0]);
                    }
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "StandInGL10";
                default:
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        });
    }
}
