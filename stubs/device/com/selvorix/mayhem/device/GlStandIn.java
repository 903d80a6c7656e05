// Device stand-in: the OpenGL ES 1 interface of a GPU that is not here. It draws nothing; it hands
// out texture names, reports its extensions and never reports an error.
package com.selvorix.mayhem.device;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class GlStandIn {
    private static final AtomicInteger nextName = new AtomicInteger(1);
    /** The texture bound for each primitive of the last frame drawn: all there is to see of it. */
    public static volatile List<Integer> lastFrame = Collections.emptyList();
    private static List<Integer> frame = new ArrayList<>();
    private static int bound;

    static void endFrame() {
        lastFrame = frame;
        frame = new ArrayList<>();
    }

    static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "glGenTextures":
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (int) args[0]; i++) {
                            names[(int) args[2] + i] = nextName.getAndIncrement();
                        }
                        return null;
                    case "glBindTexture":
                        bound = (int) args[1];
                        return null;
                    case "glDrawArrays":
                        frame.add(bound);
                        return null;
                    case "glGetString":
                        // Every name asked for (vendor, version, extensions) gives this one
                        // string, unlike a real driver.
                        return "GL_OES_stand_in";
                    default:
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        }
                        return type == int.class ? (Object) 0 : null;
                    }
                });
    }
}
