/*
 * Stand-in for the Xposed framework that loads this module (not served here). It reads the entry
 * class from META-INF/xposed/java_init.list, creates it, reports a package load to it, records
 * each hook, and runs the hookers around a member when the stand-in host calls it through call().
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Executable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInFramework implements XposedInterface {
    /** The member's own body, run after the last hooker proceeds. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    private static final Map<Executable, List<Entry>> HOOKS = new ConcurrentHashMap<>();
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    private static final class Entry implements HookHandle {
        final Executable executable;
        final ExceptionMode mode;
        final Hooker hooker;

        Entry(Executable executable, ExceptionMode mode, Hooker hooker) {
            this.executable = executable;
            this.mode = mode;
            this.hooker = hooker;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public void unhook() {
            List<Entry> entries = HOOKS.get(executable);
            if (entries != null) entries.remove(this);
        }
    }

    @Override
    public HookHandle hook(Executable origin, ExceptionMode mode, Hooker hooker) {
        if (origin == null || hooker == null) throw new IllegalArgumentException("nothing to hook");
        Entry entry = new Entry(origin, mode, hooker);
        HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(entry);
        return entry;
    }

    @Override
    public void log(String message, Throwable throwable) {
        LOG.add(throwable == null ? message : message + ": " + throwable);
    }

    public static List<String> log() {
        return LOG;
    }

    public static int hookCount(Executable executable) {
        List<Entry> entries = HOOKS.get(executable);
        return entries == null ? 0 : entries.size();
    }

    public static void reset() {
        HOOKS.clear();
        LOG.clear();
    }

    /**
     * Creates every entry class listed in META-INF/xposed/java_init.list and tells it that the
     * package loaded with the given class loader.
     */
    public List<XposedModule> loadModules(String packageName, ApplicationInfo info, ClassLoader classLoader)
            throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        ClassLoader own = StandInFramework.class.getClassLoader();
        try (InputStream input = own.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (input == null) throw new IllegalStateException("META-INF/xposed/java_init.list missing");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                XposedModule module = (XposedModule) Class.forName(line, true, own)
                        .getConstructor(XposedInterface.class).newInstance(this);
                modules.add(module);
            }
        }
        XposedModule.PackageLoadedParam param = new XposedModule.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }

            @Override
            public boolean isFirstPackage() {
                return true;
            }
        };
        for (XposedModule module : modules) module.onPackageLoaded(param);
        return modules;
    }

    /** Runs the member through its hookers, the way the framework does for a hooked call. */
    public static Object call(Executable executable, Object thisObject, Object[] args, Original original) {
        List<Entry> entries = HOOKS.get(executable);
        try {
            if (entries == null || entries.isEmpty()) return original.run(args);
            return new Link(new ArrayList<>(entries), 0, executable, thisObject, args, original).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static final ThreadLocal<Executable> OWN_BODY = new ThreadLocal<>();

    /**
     * Like call, for a member whose body stands in the member itself: the original re-enters the
     * member, and runsOwnBody lets that one entry through to the body.
     */
    public static Object callOwnBody(Executable executable, Object thisObject, Object[] args, Original original) {
        return call(executable, thisObject, args, values -> {
            OWN_BODY.set(executable);
            return original.run(values);
        });
    }

    /** True once the hookers have run and callOwnBody's original re-enters the member. */
    public static boolean runsOwnBody(Executable executable) {
        if (!executable.equals(OWN_BODY.get())) return false;
        OWN_BODY.remove();
        return true;
    }

    private static final class Link implements Chain {
        final List<Entry> entries;
        final int index;
        final Executable executable;
        final Object thisObject;
        final Object[] args;
        final Original original;

        Link(List<Entry> entries, int index, Executable executable, Object thisObject, Object[] args,
             Original original) {
            this.entries = entries;
            this.index = index;
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
            this.original = original;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object[] getArgs() {
            return args.clone();
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            if (index >= entries.size()) return original.run(newArgs);
            Entry entry = entries.get(index);
            Link next = new Link(entries, index + 1, executable, thisObject, newArgs, original);
            if (entry.mode != ExceptionMode.PROTECTIVE) return entry.hooker.intercept(next);
            try {
                return entry.hooker.intercept(next);
            } catch (Throwable error) {
                // A protective hooker that fails leaves the member running as if unhooked.
                LOG.add("hooker failed: " + error);
                return next.proceed(newArgs);
            }
        }
    }
}
