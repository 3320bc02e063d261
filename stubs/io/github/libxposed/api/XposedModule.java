/*
 * Stand-in for the libxposed module base class. The framework creates the entry class named in
 * META-INF/xposed/java_init.list with the framework interface and calls onPackageLoaded when a
 * package of the scope loads.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public abstract class XposedModule {
    private final XposedInterface base;

    protected XposedModule(XposedInterface base) {
        this.base = base;
    }

    public final XposedInterface framework() {
        return base;
    }

    public void log(String message, Throwable throwable) {
        base.log(message, throwable);
    }

    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }
}
