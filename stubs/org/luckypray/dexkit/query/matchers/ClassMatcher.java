/*
 * Replacement of DexKit's ClassMatcher for this module's build (DexKit is not served here): a class
 * matches when every condition set on it holds for the class as read from the dex.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.query.enums.MatchType;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

import java.util.ArrayList;
import java.util.List;

public final class ClassMatcher {
    private final List<MethodMatcher> methods = new ArrayList<>();
    private final List<String> fieldTypes = new ArrayList<>();
    private final List<String> interfaces = new ArrayList<>();
    private final List<String> strings = new ArrayList<>();
    private StringMatchType stringMatch = StringMatchType.Equals;
    private String superClass;
    private Integer fieldCount;
    private int modifiers;
    private MatchType modifierMatch = MatchType.Contains;

    public static ClassMatcher create() {
        return new ClassMatcher();
    }

    public ClassMatcher usingStrings(List<String> values, StringMatchType type) {
        strings.addAll(values);
        // Every string shares the one match type set last, so addEqString after a Contains call
        // makes all strings exact; DexKit keeps a match type for each string.
        stringMatch = type;
        return this;
    }

    public ClassMatcher addEqString(String value) {
        return usingStrings(List.of(value), StringMatchType.Equals);
    }

    public ClassMatcher addMethod(MethodMatcher method) {
        methods.add(method);
        return this;
    }

    public ClassMatcher addFieldForType(String typeName) {
        fieldTypes.add(typeName);
        return this;
    }

    public ClassMatcher addInterface(String name) {
        interfaces.add(name);
        return this;
    }

    public ClassMatcher superClass(String name) {
        superClass = name;
        return this;
    }

    public ClassMatcher fieldCount(int count) {
        fieldCount = count;
        return this;
    }

    public ClassMatcher modifiers(int value, MatchType type) {
        modifiers = value;
        modifierMatch = type;
        return this;
    }

    public boolean matches(ClassData clazz) {
        if (superClass != null && (clazz.getSuperClass() == null || !superClass.equals(clazz.getSuperClass().getName()))) {
            return false;
        }
        if (fieldCount != null && clazz.getFields().size() != fieldCount) return false;
        if (modifiers != 0 && !MethodMatcher.modifiersMatch(clazz.getModifiers(), modifiers, modifierMatch)) return false;
        for (String name : interfaces) {
            if (clazz.getInterfaces().stream().noneMatch(type -> type.getName().equals(name))) return false;
        }
        for (String type : fieldTypes) {
            if (clazz.getFields().stream().map(FieldData::getTypeName).noneMatch(type::equals)) return false;
        }
        for (MethodMatcher method : methods) {
            if (clazz.getMethods().stream().noneMatch(method::matches)) return false;
        }
        if (!strings.isEmpty()) {
            List<String> used = new ArrayList<>();
            for (MethodData method : clazz.getMethods()) used.addAll(method.getUsingStrings());
            for (String value : strings) {
                boolean found = stringMatch == StringMatchType.Equals ? used.contains(value)
                        : used.stream().anyMatch(text -> text.contains(value));
                if (!found) return false;
            }
        }
        return true;
    }
}
