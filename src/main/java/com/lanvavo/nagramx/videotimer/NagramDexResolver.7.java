/*
 * Looks up classes, methods and fields in a dex through a DexKitBridge and records each hit under
 * a caller-chosen string key, either as a class name or as a MethodSpec or FieldSpec that uses
 * Java type names. Everything lives in ResolverState: the put methods resolve and record, and the
 * get, has and fieldNameOf methods read those records back. A key must therefore be recorded
 * before any lookup by it can succeed. The many predicate helpers test a method's invoked calls,
 * constants, strings and field reads or writes, and per-method DexKit metadata is fetched once and
 * memoized. All maps are plain HashMaps with no locking.
 */
package com.lanvavo.nagramx.videotimer;
import android.view.ViewGroup;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.FieldUsingType;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;
import org.luckypray.dexkit.result.UsingNumberData;

final class NagramDexResolver {

    /**
     * One resolution session: the bridge, a logger, the key-to-result records and the query memos
     * all share its lifetime.
     */
    private static final class ResolverState {
        final DexKitBridge dex;
        final HostBridge.Logger logger;
        /**
         * Key to resolved dotted class name; getClass also treats an unmapped key as a class name
         * itself, so passing a real class name as the key works without prior registration.
         */
        final Map<String, String> classes = new HashMap<>();
        /**
         * Specs keep names and Java type names rather than DexKit objects, so getMethodBySpec and
         * getFieldByKey can match them against any ClassData by comparing strings.
         */
        final Map<String, NagramDexProfile.MethodSpec> methods = new HashMap<>();
        final Map<String, NagramDexProfile.FieldSpec> fields = new HashMap<>();
        /** ClassData by resolved class name. */
        final Map<String, ClassData> classDataCache = new HashMap<>();

        /* Memo of the DexKit metadata queries (getUsingStrings / getUsingNumbers / getInvokes /
         * getUsingFields), keyed by MethodData. */
        private final Map<MethodData, Set<String>> strCache = new HashMap<>();
        private final Map<MethodData, List<UsingNumberData>> numCache = new HashMap<>();
        private final Map<MethodData, List<MethodData>> invCache = new HashMap<>();
        private final Map<MethodData, List<UsingFieldData>> fldCache = new HashMap<>();

        ResolverState(DexKitBridge dex, HostBridge.Logger logger) {
            this.dex = dex;
            this.logger = logger;
        }

        /**
         * A cache hit returns without querying DexKit and without adding a mapping for the key. On
         * a miss, dex.getClassData runs and putClass records the result under the key. A miss that
         * returns null records nothing, so the next call queries again.
         */
        ClassData getClass(String key) {
            String className = classes.getOrDefault(key, key);
            ClassData cached = classDataCache.get(className);
            return cached != null ? cached : putClass(key, dex.getClassData(className));
        }

        /**
         * Null is ignored, so a failed lookup never overwrites an earlier mapping for the same
         * key; both maps are updated together so getClass can find the data by name.
         */
        ClassData putClass(String key, ClassData data) {
            if (data != null) {
                classes.put(key, data.getName());
                classDataCache.put(data.getName(), data); // keep cache aligned with classes/get
            }
            return data;
        }

        /**
         * Uses the first zero-argument method with this name; its return type is resolved via
         * getClass and then stored under key. Returns null when no such method exists or the
         * return class cannot be loaded.
         */
        ClassData putReturnClass(String key, ClassData owner, String methodName) {
            for (MethodData method : owner.getMethods()) {
                if (methodName.equals(method.getName()) && method.getParamCount() == 0) {
                    return putClass(key, getClass(method.getReturnTypeName()));
                }
            }
            return null;
        }

        /**
         * Matches the first field by name alone, ignoring its type, then resolves and records its
         * declared type the same way putReturnClass does.
         */
        ClassData putFieldClass(String key, ClassData owner, String fieldName) {
            for (FieldData field : owner.getFields()) {
                if (fieldName.equals(field.getName())) {
                    return putClass(key, getClass(field.getTypeName()));
                }
            }
            return null;
        }

        /**
         * Parameter and return types are converted with toJavaTypeName before storing, so later
         * comparisons in getMethodBySpec must convert the same way. A null method leaves any
         * earlier spec in place, and the argument is returned so a caller can chain on it.
         */
        MethodData putMethod(String key, MethodData method) {
            if (method != null) {
                List<String> paramTypes = new ArrayList<>();
                for (String paramType : method.getParamTypeNames()) {
                    paramTypes.add(NagramDexProfile.toJavaTypeName(paramType));
                }
                methods.put(key, new NagramDexProfile.MethodSpec(
                        method.getDeclaredClassName(),
                        method.getName(),
                        paramTypes,
                        NagramDexProfile.toJavaTypeName(method.getReturnTypeName())));
            }
            return method;
        }

        /**
         * As with putMethod, a null field leaves the earlier spec untouched and the field type is
         * stored as a Java type name.
         */
        FieldData putField(String key, FieldData field) {
            if (field != null) {
                fields.put(key, new NagramDexProfile.FieldSpec(
                        field.getDeclaredClassName(),
                        field.getName(),
                        NagramDexProfile.toJavaTypeName(field.getTypeName())));
            }
            return field;
        }

        /**
         * Returns an empty string instead of null for an unrecorded key, so callers can use the
         * result directly in string comparisons.
         */
        String fieldNameOf(String key) {
            NagramDexProfile.FieldSpec spec = fields.get(key);
            return spec == null ? "" : spec.fieldName;
        }

        MethodData getMethodByKey(ClassData owner, String key) {
            return getMethodBySpec(owner, methods.get(key));
        }

        /**
         * Only methods declared on exactly spec.className match, because the owner's name must
         * equal it. Candidates are filtered by name and arity, then by converted return type, then
         * by each converted parameter in order. The first full match wins, and null comes back if
         * owner or spec is null.
         */
        MethodData getMethodBySpec(ClassData owner, NagramDexProfile.MethodSpec spec) {
            if (owner == null || spec == null || !owner.getName().equals(spec.className)) {
                return null;
            }
            for (MethodData method : owner.getMethods()) {
                if (!method.getName().equals(spec.methodName) || method.getParamCount() != spec.paramTypes.size()) {
                    continue;
                }
                if (!NagramDexProfile.toJavaTypeName(method.getReturnTypeName()).equals(spec.returnType)) {
                    continue;
                }
                boolean sameParams = true;
                for (int i = 0; i < spec.paramTypes.size(); i++) {
                    if (!NagramDexProfile.toJavaTypeName(method.getParamTypeNames().get(i)).equals(spec.paramTypes.get(i))) {
                        sameParams = false;
                        break;
                    }
                }
                if (sameParams) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Unlike getMethodBySpec, this does not compare owner's name with spec.className; any
         * field on owner with the same name and converted type matches.
         */
        FieldData getFieldByKey(ClassData owner, String key) {
            NagramDexProfile.FieldSpec spec = fields.get(key);
            if (owner == null || spec == null) {
                return null;
            }
            for (FieldData field : owner.getFields()) {
                if (field.getName().equals(spec.fieldName)
                        && NagramDexProfile.toJavaTypeName(field.getTypeName()).equals(spec.fieldTypeName)) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Checks only the classes map, so a class reached through a getClass cache hit under
         * another key does not count. All missing keys are logged together, and an empty keys
         * array yields true.
         */
        boolean hasClasses(String... keys) {
            List<String> missing = new ArrayList<>();
            for (String key : keys) {
                if (!classes.containsKey(key)) {
                    missing.add(key);
                }
            }
            if (!missing.isEmpty()) {
                logger.log("Nagram DexKit 缺少必需类：" + String.join(", ", missing), null);
            }
            return missing.isEmpty();
        }
        /** findClass + unique，附日志。 */
        ClassData findUniqueClass(String desc, FindClass query) {
            // Returns the single match only if DexKit finds exactly one class; otherwise unique
            // logs the candidate count.
            return unique(dex.findClass(query), desc);
        }
        <T> T unique(List<T> values, String desc) {
            // A logged count of 0 means no candidate, 2 or more means the query was ambiguous, and
            // -1 means DexKit returned a null list; in all three cases null is returned.
            if (values != null && values.size() == 1) {
                return values.get(0);
            }
            int size = values == null ? -1 : values.size();
            logger.log("Nagram DexKit " + desc + " 候选数=" + size, null);
            return null;
        }

        boolean isPlatformType(String name) {
            // Null and empty names count as platform types, so isAppType rejects them as well.
            return name == null || name.isEmpty() || name.startsWith("java.") || name.startsWith("javax.")
                    || name.startsWith("android.") || name.startsWith("dalvik.") || name.startsWith("kotlin.")
                    || name.startsWith("kotlinx.") || name.equals("void") || name.equals("boolean") || name.equals("byte")
                    || name.equals("char") || name.equals("short") || name.equals("int") || name.equals("float")
                    || name.equals("long") || name.equals("double");
        }
        /**
         * Arrays are rejected in both spellings, descriptor style with a leading "[" and Java
         * style ending in "[]". For example "com.a.B[]" fails here but passes isArrayOfAppType,
         * which strips the two-character suffix and tests "com.a.B".
         */
        boolean isAppType(String name) { return name != null && !name.startsWith("[") && !name.endsWith("[]") && !isPlatformType(name); }
        boolean isArrayOfAppType(String name) { return name != null && name.endsWith("[]") && isAppType(name.substring(0, name.length() - 2)); }
        boolean isStatic(MethodData m) { return Modifier.isStatic(m.getModifiers()); }
        boolean isStatic(FieldData f) { return Modifier.isStatic(f.getModifiers()); }
        /**
         * Compares the raw DexKit return type name without toJavaTypeName, and only zero-argument
         * methods qualify.
         */
        boolean hasMethod(ClassData c, String methodName, String returnType) {
            for (MethodData m : c.getMethods()) {
                if (methodName.equals(m.getName()) && m.getParamCount() == 0 && returnType.equals(m.getReturnTypeName())) return true;
            }
            return false;
        }
        /**
         * Matches methods with exactly one parameter of paramType; methods with two or more
         * parameters never match.
         */
        boolean hasParamType(ClassData c, String paramType, String returnType) {
            for (MethodData m : c.getMethods()) {
                if (m.getParamTypeNames().equals(Collections.singletonList(paramType)) && returnType.equals(m.getReturnTypeName())) return true;
            }
            return false;
        }
        boolean hasFieldOfType(ClassData c, String fieldType) {
            for (FieldData f : c.getFields()) {
                if (fieldType.equals(f.getTypeName())) return true;
            }
            return false;
        }
        interface MethodPred { boolean test(MethodData m); }
        interface FieldPred { boolean test(FieldData f); }

        /**
         * A null class gives an immutable empty list, so callers may iterate it but must not add
         * to it.
         */
        List<MethodData> methods(ClassData c, MethodPred pred) {
            if (c == null) return Collections.emptyList();
            List<MethodData> out = new ArrayList<>();
            for (MethodData m : c.getMethods()) if (pred.test(m)) out.add(m);
            return out;
        }
        List<FieldData> fields(ClassData c, FieldPred pred) {
            if (c == null) return Collections.emptyList();
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : c.getFields()) if (pred.test(f)) out.add(f);
            return out;
        }
        /** DexKit getUsingStrings(). Memoized per MethodData. */
        Set<String> usingStrings(MethodData m) {
            // Copies DexKit's list into a HashSet once per method so the repeated contains checks,
            // such as "playback_speed" in anySpeedSetupMethod, cost no further queries.
            return strCache.computeIfAbsent(m, x -> new HashSet<String>(x.getUsingStrings()));
        }
        /** DexKit getUsingNumbers(). Memoized per MethodData. */
        List<UsingNumberData> usingNumbers(MethodData m) {
            return numCache.computeIfAbsent(m, MethodData::getUsingNumbers);
        }
        boolean hasInt(MethodData m, int value) {
            // Only constants of at most 32 bits are compared, so a 64-bit constant whose low bits
            // happen to equal value is not mistaken for it.
            for (UsingNumberData n : usingNumbers(m)) if (n.getBitWidth() <= 32 && n.intValue() == value) return true;
            return false;
        }
        /** DexKit getInvokes(). Memoized per MethodData. */
        List<MethodData> invokedMethods(MethodData m) {
            return invCache.computeIfAbsent(m, x -> new ArrayList<MethodData>(x.getInvokes()));
        }
        /**
         * Filters invocations by declaring class, parameter count and raw return type name; name
         * and parameter types are not checked.
         */
        List<MethodData> invokedMethods(MethodData m, String owner, int arity, String returnType) {
            List<MethodData> out = new ArrayList<>();
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName()) && i.getParamCount() == arity && returnType.equals(i.getReturnTypeName())) out.add(i);
            }
            return out;
        }
        /** True if {@code m} directly invokes a method with the same owner, name, parameter and
         * return types as {@code target}. */
        boolean invokesMethod(MethodData m, MethodData target) {
            if (m == null || target == null) return false;
            String owner = target.getDeclaredClassName();
            String name = target.getName();
            List<String> params = target.getParamTypeNames();
            String ret = target.getReturnTypeName();
            // Matches on declaring class, name, return type and the full ordered parameter list
            // rather than on object equality with target.
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName())
                        && name.equals(i.getName())
                        && ret.equals(i.getReturnTypeName())
                        && params.equals(i.getParamTypeNames())) return true;
            }
            return false;
        }
        /** 调用 owner 上的方法；name / descriptor 为 null 时不比较。 */
        boolean invokes(MethodData m, String owner, String name, String descriptor) {
            // A null name or descriptor skips that check; descriptor must be in sigOf format, so
            // it is sensitive to overloads.
            for (MethodData i : invokedMethods(m)) {
                if (!owner.equals(i.getDeclaredClassName())) continue;
                if (name != null && !name.equals(i.getName())) continue;
                if (descriptor != null && !sigOf(i).equals(descriptor)) continue;
                return true;
            }
            return false;
        }
        boolean invokesDescriptor(MethodData m, String descriptor) {
            for (MethodData i : invokedMethods(m)) {
                if (sigOf(i).equals(descriptor)) return true;
            }
            return false;
        }
        boolean invokesDescriptorOnClass(MethodData m, String owner, String descriptor) {
            // A descriptor starting with "(" is compared with the whole signature, and anything
            // else with the return type alone. For example "(int)void" matches only that overload,
            // while "void" matches any void method on owner.
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName())
                        && (descriptor.startsWith("(")
                        ? sigOf(i).equals(descriptor)
                        : i.getReturnTypeName().equals(descriptor))) {
                    return true;
                }
            }
            return false;
        }
        /** 签名 = (参数类型用逗号连接)+返回类型（DexKit 规范化类型名，重载敏感）。 */
        private static String sigOf(MethodData m) {
            // Example: a method taking String and int and returning boolean gives
            // "(java.lang.String,int)boolean", and a no-argument void method gives "()void".
            // Nested classes appear with "$", as in the addView descriptor below.
            StringBuilder sb = new StringBuilder("(");
            List<String> ps = m.getParamTypeNames();
            for (int i = 0; i < ps.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(ps.get(i));
            }
            sb.append(')').append(m.getReturnTypeName());
            return sb.toString();
        }
        boolean invokesReturn(MethodData m, String owner, String returnType) {
            for (MethodData i : invokedMethods(m)) {
                // Despite its name, returnType is compared with the full signature from sigOf, not
                // with the return type alone; null accepts any method declared on owner.
                if (owner.equals(i.getDeclaredClassName()) && (returnType == null || returnType.equals(sigOf(i)))) return true;
            }
            return false;
        }
        boolean invokesParamReturn(MethodData m, String owner, String paramReturn) {
            // Same as invokes with no name check, so paramReturn is a full sigOf signature.
            return invokes(m, owner, null, paramReturn);
        }
        boolean invokesPrefixParam(MethodData m, String owner, String paramPrefix) {
            for (MethodData i : invokedMethods(m)) {
                // Only single-parameter invocations are considered, and the parameter type is
                // matched by string prefix.
                if (owner.equals(i.getDeclaredClassName()) && i.getParamCount() == 1 && i.getParamTypeNames().get(0).startsWith(paramPrefix)) return true;
            }
            return false;
        }
        boolean invokesClass(MethodData m, String owner) {
            for (MethodData i : invokedMethods(m)) if (owner.equals(i.getDeclaredClassName())) return true;
            return false;
        }
        boolean invokesNameContains(MethodData m, String needle) {
            // Substring match on the invoked method's name alone, with any owner.
            for (MethodData i : invokedMethods(m)) if (i.getName().contains(needle)) return true;
            return false;
        }
        /** DexKit getUsingFields(). Memoized per MethodData. */
        List<UsingFieldData> usingFields(MethodData m) {
            // A null method returns an empty list without touching the cache, because HashMap
            // would accept null as a key.
            if (m == null) return Collections.emptyList();
            return fldCache.computeIfAbsent(m, x -> new ArrayList<UsingFieldData>(x.getUsingFields()));
        }
        Set<FieldData> readFields(MethodData m) {
            Set<FieldData> out = new HashSet<>();
            // Collecting into a set merges repeated reads of one field; usages other than Read are
            // ignored, and writeFields mirrors this for Write.
            for (UsingFieldData uf : usingFields(m)) if (uf.getUsingType() == FieldUsingType.Read) out.add(uf.getField());
            return out;
        }
        Set<FieldData> writeFields(MethodData m) {
            Set<FieldData> out = new HashSet<>();
            for (UsingFieldData uf : usingFields(m)) if (uf.getUsingType() == FieldUsingType.Write) out.add(uf.getField());
            return out;
        }
        List<FieldData> readFieldsOf(MethodData m, String owner, String fieldType) {
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldType.equals(f.getTypeName())) out.add(f);
            return out;
        }
        /** 若 m 调用 result 上的静态 (int) 方法且返回 result，则返回 m 读取的 source 的实例 int 字段，
         *  排除静态字段。 */
        List<FieldData> accountReads(MethodData m, ClassData source, ClassData result) {
            if (m == null || result == null) return Collections.emptyList();
            // Only the first invocation passing the gate matters, and the result depends only on
            // m, not on which call matched. When the gate passes, source must be non-null because
            // its name is read without a check.
            for (MethodData i : invokedMethods(m)) {
                if (result.getName().equals(i.getDeclaredClassName())
                        && result.getName().equals(i.getReturnTypeName())
                        && i.getParamTypeNames().equals(Collections.singletonList("int"))
                        && isStatic(i)) {
                    List<FieldData> out = readFieldsOf(m, source.getName(), "int");
                    // removeIf needs a mutable list, which readFieldsOf provides by building a
                    // fresh ArrayList.
                    out.removeIf(this::isStatic);
                    return out;
                }
            }
            return Collections.emptyList();
        }
        List<FieldData> writeFieldsOf(MethodData m, String owner, String fieldType) {
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : writeFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldType.equals(f.getTypeName())) out.add(f);
            return out;
        }
        boolean readsField(MethodData m, FieldData f) { return f != null && readFields(m).contains(f); }
        boolean writesField(MethodData m, FieldData f) { return f != null && writeFields(m).contains(f); }
        boolean readsNamedField(MethodData m, String owner, String fieldName) {
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldName.equals(f.getName())) return true;
            return false;
        }
        boolean readsClass(MethodData m, String owner) {
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName())) return true;
            return false;
        }
        boolean allReadFieldsHaveType(MethodData m, String fieldType) {
            Set<FieldData> rs = readFields(m);
            // A method that reads no fields yields false rather than a vacuous true.
            if (rs.isEmpty()) return false;
            for (FieldData f : rs) if (!fieldType.equals(f.getTypeName())) return false;
            return true;
        }
        /** owner 的某成员同读 {@code f} 且调用 {@code target}。 */
        boolean anyMethodReadsAndInvokes(ClassData owner, FieldData f, MethodData target) {
            // owner must be non-null because its methods are iterated directly; a null f simply
            // makes every readsField check false.
            if (target == null) return false;
            for (MethodData m : owner.getMethods()) {
                if (readsField(m, f) && invokesMethod(m, target)) return true;
            }
            return false;
        }
        /**
         * Like the overload above, but the invocation test is any predicate, such as one built by
         * methodDescriptorMatch.
         */
        boolean anyMethodReadsAndInvokes(ClassData owner, FieldData f, MethodPred invoked) {
            for (MethodData m : owner.getMethods()) {
                if (!readsField(m, f)) continue;
                for (MethodData inv : invokedMethods(m)) {
                    if (invoked.test(inv)) return true;
                }
            }
            return false;
        }
        MethodPred methodDescriptorMatch(String owner, String name) {
            // Matches declaring class and name only, so every overload qualifies.
            return m -> owner.equals(m.getDeclaredClassName()) && name.equals(m.getName());
        }
        /** owner 是否存在参数为 boolean,boolean,float、使用常量 "playback_speed" 且读 {@code f} 的成员。 */
        boolean anySpeedSetupMethod(ClassData owner, FieldData f) {
            for (MethodData m : owner.getMethods()) {
                // All three conditions must hold on the same method; the parameter list must be
                // exactly boolean, boolean, float in that order.
                if (m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean", "float"))
                        && usingStrings(m).contains("playback_speed")
                        && readsField(m, f)) return true;
            }
            return false;
        }
        /** owner 是否存在读 {@code f}、不写 {@code f}、且调用 ViewGroup.addView(View, LayoutParams) 的成员。 */
        boolean anyMethodReadsOnlyAndAddsView(ClassData owner, FieldData f) {
            for (MethodData m : owner.getMethods()) {
                // The descriptor string uses the sigOf format, so only the two-argument addView
                // overload taking a View and LayoutParams counts.
                if (readsField(m, f) && !writesField(m, f) && invokes(m,
                        ViewGroup.class.getName(), "addView",
                        "(android.view.View,android.view.ViewGroup$LayoutParams)void")) return true;
            }
            return false;
        }
        /** owner 是否存在读 {@code f} 且调用 {@code castClass} 上方法的成员。 */
        boolean anyMethodCastsTo(ClassData owner, FieldData f, String castClass) {
            for (MethodData m : owner.getMethods()) {
                // Detection works through invocations: a method that only casts to castClass
                // without calling a method declared on it does not match.
                if (readsField(m, f) && invokesClass(m, castClass)) return true;
            }
            return false;
        }
    }
}
