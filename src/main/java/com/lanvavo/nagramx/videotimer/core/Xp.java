/*
 * Hook helpers over the framework interface that the module entry hands in. hook returns null
 * instead of throwing when the member is missing, no framework is set, or the framework refuses,
 * so callers can roll back or skip a feature.
 */
package com.lanvavo.nagramx.videotimer.core;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;

public final class Xp {
    private static volatile XposedInterface framework;

    private Xp() {
    }

    public static void init(XposedInterface base) {
        framework = base;
    }

    public static XposedInterface.HookHandle hook(Executable member, XposedInterface.Hooker hooker) {
        return hook(member, XposedInterface.ExceptionMode.DEFAULT, hooker);
    }

    public static XposedInterface.HookHandle hook(Executable member, XposedInterface.ExceptionMode mode,
                                                  XposedInterface.Hooker hooker) {
        XposedInterface base = framework;
        if (base == null || member == null || hooker == null) return null;
        try {
            return base.hook(member, mode, hooker);
        } catch (RuntimeException error) {
            base.log("hook failed: " + member, error);
            return null;
        }
    }

    /** Searches the class and its superclasses for a declared method with these parameters. */
    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException | RuntimeException ignored) {
                // Keep looking in the superclass.
            }
        }
        return null;
    }
}
