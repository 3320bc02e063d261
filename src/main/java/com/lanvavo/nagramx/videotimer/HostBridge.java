/*
 * Reflective bridge to the host's class loader. Readable class names are mapped to the host's
 * renamed ones through bindClasses, and readable member names to renamed members through the alias
 * tables of NagramNames (bindAliases). Every lookup falls back to the member's own name, walks the
 * superclasses, and returns null instead of throwing; invoke helpers return null or false on
 * failure and log through the Logger.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Holds two kinds of state: the class-name map, which bindClasses only adds to, and the two alias
 * tables, which bindAliases replaces as a whole. Every lookup below reads these tables as they
 * stand when the lookup runs, so members resolved before binding ignore the host's renamed names.
 */
final class HostBridge {
    /**
     * Receives a message and its cause; the cause is null when a lookup finds more than one
     * matching method, and for a failure inside the called host code it is the host's own
     * exception, not the reflective wrapper.
     */
    interface Logger {
        void log(String message, Throwable error);
    }

    private final ClassLoader classLoader;
    private final Logger logger;
    /**
     * Maps a readable class name to the host's actual name; a name without an entry is loaded as
     * given.
     */
    private final Map<String, String> classNames = new ConcurrentHashMap<>();
    /**
     * Keyed by aliasKey with kind 'F'; each value lists the actual field names to try, in order,
     * before the readable name itself. Empty until bindAliases runs.
     */
    private volatile Map<String, List<String>> fieldAliases = Collections.emptyMap();
    /**
     * Keyed either by aliasKey with kind 'M' or by methodArityAliasKey; each value holds already
     * resolved Method objects, which candidates puts ahead of methods found by their own name.
     */
    private volatile Map<String, List<Method>> methodAliases = Collections.emptyMap();

    HostBridge(ClassLoader classLoader, Logger logger) {
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /** "a.B" + 'M' + "play" gives "a.B#M#play". */
    static String aliasKey(String className, char kind, String name) {
        // The '#' separators and the kind are appended as characters, because the expression
        // starts with a String.
        return className + '#' + kind + '#' + name;
    }

    /** Like aliasKey for a method, with the parameter count: "a.B#M1#play". */
    static String methodArityAliasKey(String className, int arity, String name) {
        return className + "#M" + arity + '#' + name;
    }

    /**
     * A null map is ignored; entries from several calls accumulate, and a later value for the same
     * readable name replaces the earlier one.
     */
    void bindClasses(Map<String, String> readableToActual) {
        if (readableToActual != null) classNames.putAll(readableToActual);
    }

    /**
     * Both tables are replaced, not merged, so a second call drops every alias bound by the first.
     */
    void bindAliases(NagramNames names) {
        fieldAliases = names.fields;
        methodAliases = names.resolveMethods(this);
    }

    /**
     * With no logger the report is dropped.
     */
    void report(String message, Throwable error) {
        if (logger != null) logger.log(message, error);
    }

    Class<?> loadClass(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            // Passing false for initialize means static initializers of the host class don't run
            // during the lookup; LinkageError is caught so a class whose dependencies fail to load
            // also gives null.
            return Class.forName(classNames.getOrDefault(name, name), false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    // ---- fields ----

    Field findField(Class<?> owner, String name) {
        return findField(owner, name, null);
    }

    /** A non-null typeName must equal the field type's Java name (or its descriptor for arrays). */
    Field findField(Class<?> owner, String name, String typeName) {
        // For each class up the superclass chain, the alias names come first and the readable name
        // last; interfaces are not searched. Example: with alias "a.X#F#playing" → ["q"],
        // findField(a.X, "playing") tries q, then playing, then the same two names in the
        // superclass.
        if (owner == null || name == null) return null;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            // The alias list is copied before name is added, because the table's own list must not
            // change and the empty default can't be added to.
            List<String> names = new ArrayList<>(fieldAliases.getOrDefault(aliasKey(type.getName(), 'F', name),
                    Collections.emptyList()));
            names.add(name);
            for (String candidate : names) {
                try {
                    Field field = type.getDeclaredField(candidate);
                    // A field with the right name but the wrong type is skipped, and the search
                    // goes on with the next name and the superclasses.
                    if (typeName != null && !typeMatches(field.getType(), typeName)) continue;
                    // If setAccessible throws a RuntimeException, the catch below treats this name
                    // like a missing one.
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException | RuntimeException | LinkageError ignored) {
                    // Next candidate.
                }
            }
        }
        return null;
    }

    Object getField(Object target, Field field) {
        if (target == null || field == null) return null;
        try {
            field.setAccessible(true);
            // A static field is read with a null receiver, so any non-null target works for it; a
            // null target still gives null, and getStaticField is the way to read a static field
            // without an instance.
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    Object getField(Object target, String name) {
        return target == null ? null : getField(target, findField(target.getClass(), name));
    }

    Object getStaticField(Class<?> owner, String name) {
        Field field = findField(owner, name);
        // A field found under that name but not static gives null instead of an instance read.
        if (field == null || !Modifier.isStatic(field.getModifiers())) return null;
        try {
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    boolean setField(Object target, String name, Object value) {
        Field field = target == null ? null : findField(target.getClass(), name);
        if (field == null) return false;
        try {
            // Any failure, such as a value of the wrong type, is caught below and reported as
            // false.
            field.set(target, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    // ---- methods ----

    /** Matches a declared method of owner exactly by name, parameter type names and return type. */
    Method findDeclaredMethod(Class<?> owner, String name, List<String> paramTypes, String returnType) {
        // Only methods declared by owner itself are searched, not its superclasses; a null
        // returnType skips the return check.
        if (owner == null || name == null || paramTypes == null) return null;
        try {
            for (Method method : owner.getDeclaredMethods()) {
                // Name and parameter count are compared first, before the costlier type-name
                // checks.
                if (!method.getName().equals(name) || method.getParameterCount() != paramTypes.size()) continue;
                if (returnType != null && !typeMatches(method.getReturnType(), returnType)) continue;
                Class<?>[] types = method.getParameterTypes();
                boolean same = true;
                // The loop stops at the first parameter whose type name differs.
                for (int i = 0; i < types.length && same; i++) same = typeMatches(types[i], paramTypes.get(i));
                if (!same) continue;
                method.setAccessible(true);
                return method;
            }
        } catch (RuntimeException | LinkageError e) {
            report("读取宿主方法失败：" + owner.getName() + "#" + name, e);
        }
        return null;
    }

    Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        // The parameter classes must be equal, not assignable: a method taking String doesn't
        // match a request for Object.
        List<Class<?>> wanted = Arrays.asList(parameterTypes);
        return first(candidates(owner, name, parameterTypes.length),
                method -> Arrays.asList(method.getParameterTypes()).equals(wanted));
    }

    Method findMethod(Class<?> owner, String name, int arity) {
        return findMethod(owner, name, arity, null);
    }

    Method findMethod(Class<?> owner, String name, int arity, Predicate<Method> filter) {
        // Returns the first candidate the filter accepts, in the alias-first order built by
        // candidates.
        return first(candidates(owner, name, arity), filter);
    }

    List<Method> findMethods(Class<?> owner, String name, int arity, Predicate<Method> filter) {
        List<Method> out = new ArrayList<>();
        for (Method method : candidates(owner, name, arity)) if (test(filter, method)) out.add(method);
        return out;
    }

    /** By name first; when the name is gone, the only method of that arity that the filter accepts. */
    Method findMethodOrShape(Class<?> owner, String name, int arity, Predicate<Method> filter) {
        // The shape search runs only when no candidate by name passes the filter; name then serves
        // only as the label in the report.
        Method named = findMethod(owner, name, arity, filter);
        if (named != null || owner == null) return named;
        // Example: after a rename, if exactly one method with two parameters passes the filter, it
        // is returned; if two pass, the result is null and the ambiguity is reported.
        return findUniqueByShape(owner, name, method -> method.getParameterCount() == arity && test(filter, method));
    }

    /** The only method of owner or its superclasses that the filter accepts, else null. */
    Method findUniqueByShape(Class<?> owner, String label, Predicate<Method> filter) {
        if (owner == null) return null;
        Method match = null;
        // allMethods includes interfaces, and an overridden method counts once, so an override and
        // the member it overrides don't make a match ambiguous.
        for (Method method : allMethods(owner)) {
            if (!test(filter, method)) continue;
            if (match != null) {
                report("宿主方法不唯一：" + label, null);
                return null;
            }
            match = method;
        }
        if (match != null) match.setAccessible(true);
        return match;
    }

    Object invoke(Object target, Method method, Object... args) {
        // A non-static method with a null target returns null without a report; null is also what
        // a void method or a failed call returns, which is why invokeVoid exists.
        if (method == null || (target == null && !Modifier.isStatic(method.getModifiers()))) return null;
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            report("宿主方法执行失败：" + method.getName(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            report("宿主方法调用失败：" + method.getName(), e);
        }
        return null;
    }

    /** True when the method ran without throwing. */
    boolean invokeVoid(Object target, Method method, Object... args) {
        if (method == null || (target == null && !Modifier.isStatic(method.getModifiers()))) return false;
        try {
            method.setAccessible(true);
            method.invoke(target, args);
            return true;
        } catch (InvocationTargetException e) {
            report("宿主方法执行失败：" + method.getName(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            report("宿主方法调用失败：" + method.getName(), e);
        }
        return false;
    }

    /** Calls the method of that name whose parameters take the arguments as given. */
    Object invokeNamed(Object target, String name, Object... args) {
        if (target == null) return null;
        // Only exact type matches with Java widening are accepted, so the arguments can be passed
        // unchanged; static methods of the target's class match too.
        return invoke(target, byArguments(target.getClass(), name, args, false, false), args);
    }

    /** Like invokeNamed, but numbers may widen or narrow to the parameter's primitive type. */
    Object invokeAdaptive(Object target, String name, Object... args) {
        if (target == null) return null;
        // Once a method accepts the arguments loosely, adapt converts each number to its
        // parameter's primitive type. Example: 5000 (an Integer) for a long parameter is passed as
        // 5000L; 1.9 (a Double) for an int parameter is passed as 1.
        Method method = byArguments(target.getClass(), name, args, true, false);
        return method == null ? null : invoke(target, method, adapt(method.getParameterTypes(), args));
    }

    Object invokeStatic(Class<?> owner, String name, Object... args) {
        // With statics set, instance methods are skipped; a null owner gives an empty candidate
        // list, so the result is null.
        return invoke(null, byArguments(owner, name, args, false, true), args);
    }

    Object invokeStaticAdaptive(Class<?> owner, String name, Object... args) {
        Method method = byArguments(owner, name, args, true, true);
        return method == null ? null : invoke(null, method, adapt(method.getParameterTypes(), args));
    }

    Object newInstance(String className, Object... args) {
        // The readable name goes through the class map, so both readable and actual names work.
        return newInstance(loadClass(className), args);
    }

    Object newInstance(Class<?> type, Object... args) {
        return construct(type, args, false);
    }

    Object newInstanceAdaptive(Class<?> type, Object... args) {
        return construct(type, args, true);
    }

    private Object construct(Class<?> type, Object[] args, boolean adaptive) {
        if (type == null) return null;
        // The first constructor that accepts the arguments is used, in whatever order
        // getDeclaredConstructors returns them; if it throws, the result is null and no other
        // constructor is tried.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!accepts(constructor, args, adaptive)) continue;
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(adaptive ? adapt(constructor.getParameterTypes(), args) : args);
            } catch (InvocationTargetException e) {
                report("宿主对象创建失败：" + type.getName(), e.getCause());
                return null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                report("宿主对象创建失败：" + type.getName(), e);
                return null;
            }
        }
        return null;
    }

    // ---- matching ----

    private Method byArguments(Class<?> owner, String name, Object[] args, boolean adaptive, boolean statics) {
        // Only candidates with as many parameters as there are arguments are considered, and the
        // first whose parameter types accept them wins.
        for (Method method : candidates(owner, name, args.length)) {
            if (statics && !Modifier.isStatic(method.getModifiers())) continue;
            if (accepts(method, args, adaptive)) return method;
        }
        return null;
    }

    /**
     * Alias members first (arity key, then plain key), then members under their own name, from the
     * class up through its superclasses and interfaces.
     */
    private List<Method> candidates(Class<?> owner, String name, int arity) {
        // The LinkedHashSet drops duplicates while keeping first positions, so a method reached
        // both through an alias and by its own name stays at the alias position.
        if (owner == null || name == null) return Collections.emptyList();
        Set<Method> out = new LinkedHashSet<>();
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            // Entries under the arity key are added without a parameter-count check; entries under
            // the plain key are filtered by count in the loop below.
            out.addAll(methodAliases.getOrDefault(methodArityAliasKey(type.getName(), arity, name),
                    Collections.emptyList()));
            for (Method method : methodAliases.getOrDefault(aliasKey(type.getName(), 'M', name),
                    Collections.emptyList())) {
                if (method.getParameterCount() == arity) out.add(method);
            }
        }
        for (Method method : allMethods(owner)) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) out.add(method);
        }
        List<Method> list = new ArrayList<>(out);
        // A method whose setAccessible call throws still stays in the list.
        for (Method method : list) {
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // Public members still work.
            }
        }
        return list;
    }

    private static List<Method> allMethods(Class<?> owner) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Class<?>> types = new ArrayList<>();
        // The superclass chain comes first, then the interfaces, collected breadth-first: types
        // grows while the index loop walks it, so interfaces of interfaces are reached, and the
        // contains check keeps each interface once.
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) types.add(type);
        for (int i = 0; i < types.size(); i++) {
            for (Class<?> face : types.get(i).getInterfaces()) if (!types.contains(face)) types.add(face);
        }
        for (Class<?> type : types) {
            try {
                for (Method method : type.getDeclaredMethods()) {
                    // Synthetic and bridge methods are skipped so a generic override isn't seen a
                    // second time with its erased parameter types.
                    if (method.isSynthetic() || method.isBridge()) continue;
                    // An override hides the member it overrides.
                    if (seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                        out.add(method);
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A class whose members fail to link adds nothing.
            }
        }
        return out;
    }

    /**
     * With a null filter the first method in the list is returned.
     */
    private static Method first(List<Method> methods, Predicate<Method> filter) {
        for (Method method : methods) if (test(filter, method)) return method;
        return null;
    }

    /**
     * A filter that throws, for example by indexing past a method's parameters, counts as a
     * rejection instead of ending the search.
     */
    private static boolean test(Predicate<Method> filter, Method method) {
        try {
            return filter == null || filter.test(method);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean accepts(Executable executable, Object[] args, boolean adaptive) {
        Class<?>[] types = executable.getParameterTypes();
        // The parameter count must equal the argument count; no varargs expansion is done.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (!accepts(types[i], args[i], adaptive)) return false;
        }
        return true;
    }

    /**
     * Maps each primitive type to its box, so a boxed argument is accepted for its own primitive
     * parameter.
     */
    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();

    static {
        BOXES.put(boolean.class, Boolean.class);
        BOXES.put(byte.class, Byte.class);
        BOXES.put(char.class, Character.class);
        BOXES.put(short.class, Short.class);
        BOXES.put(int.class, Integer.class);
        BOXES.put(long.class, Long.class);
        BOXES.put(float.class, Float.class);
        BOXES.put(double.class, Double.class);
    }

    private static boolean accepts(Class<?> type, Object arg, boolean adaptive) {
        // Null fits any reference parameter but no primitive one.
        if (arg == null) return !type.isPrimitive();
        if (!type.isPrimitive()) return type.isInstance(arg);
        if (BOXES.get(type).isInstance(arg)) return true;
        // Example: an Integer for a long parameter widens (index 2 up to 3) and is accepted; a
        // Long for an int parameter is accepted only in an adaptive call. Boolean and char
        // parameters take only their own box, and a Character never counts as a number here.
        if (arg instanceof Number && type != boolean.class && type != char.class) {
            // Widening as Java does it; an adaptive call also narrows.
            return adaptive || widens(arg.getClass(), type);
        }
        return false;
    }

    /**
     * Both lists are ordered from narrowest to widest at the same positions, so widening is an
     * index comparison.
     */
    private static final List<Class<?>> NUMBERS = Arrays.asList(
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);
    private static final List<Class<?>> PRIMITIVES = Arrays.asList(
            byte.class, short.class, int.class, long.class, float.class, double.class);

    private static boolean widens(Class<?> box, Class<?> primitive) {
        int from = NUMBERS.indexOf(box);
        // Example: a Short widens to float (1 up to 4); a Double doesn't widen to long (5 against
        // 3); a Number type not in the list gives -1 and is refused.
        return from >= 0 && from <= PRIMITIVES.indexOf(primitive);
    }

    private static Object[] adapt(Class<?>[] types, Object[] args) {
        // The argument array is cloned so the caller's array is left as it was.
        Object[] out = args.clone();
        for (int i = 0; i < types.length; i++) {
            // Non-numeric arguments and reference parameters pass through unchanged.
            if (!(out[i] instanceof Number) || !types[i].isPrimitive()) continue;
            Number number = (Number) out[i];
            // Narrowing follows Number's conversions: 1.9 becomes 1 for int, and 300 becomes 44
            // for byte.
            if (types[i] == int.class) out[i] = number.intValue();
            else if (types[i] == long.class) out[i] = number.longValue();
            else if (types[i] == float.class) out[i] = number.floatValue();
            else if (types[i] == double.class) out[i] = number.doubleValue();
            else if (types[i] == short.class) out[i] = number.shortValue();
            else if (types[i] == byte.class) out[i] = number.byteValue();
        }
        return out;
    }

    /** "int", "a.B", "a.B$C", "int[]" and "[I" all name the same types Class gives. */
    private static boolean typeMatches(Class<?> type, String name) {
        // getName gives "int", "a.B$C" and "[I", getTypeName gives "int[]", and other spellings
        // are converted by NagramDexProfile.toJavaTypeName before being compared with getName.
        return type.getName().equals(name) || type.getTypeName().equals(name)
                || type.getName().equals(NagramDexProfile.toJavaTypeName(name));
    }
}
