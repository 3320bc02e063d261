/*
 * Stand-in for the libxposed framework interface (io.github.libxposed:api is not served here).
 * Only the members that the module calls; StandInFramework implements them.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        Object[] getArgs();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        Executable getExecutable();

        void unhook();
    }

    HookHandle hook(Executable origin, ExceptionMode mode, Hooker hooker);

    void log(String message, Throwable throwable);
}
