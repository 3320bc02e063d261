/*
 * Replacement of DexKit's MethodMatcher for this module's build (DexKit is not served here): a
 * method matches when every condition set on it holds for the method as read from the dex.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.query.enums.MatchType;
import org.luckypray.dexkit.result.MethodData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MethodMatcher {
    private final List<MethodMatcher> invokes = new ArrayList<>();
    private String name;
    private String declaredClass;
    private String returnType;
    private List<String> paramTypes;
    private int modifiers;
    private MatchType modifierMatch = MatchType.Contains;

    public static MethodMatcher create() {
        return new MethodMatcher();
    }

    public MethodMatcher name(String value) {
        name = value;
        return this;
    }

    public MethodMatcher declaredClass(String value) {
        declaredClass = value;
        return this;
    }

    public MethodMatcher returnType(String value) {
        returnType = value;
        return this;
    }

    public MethodMatcher paramTypes(String... values) {
        paramTypes = Arrays.asList(values);
        return this;
    }

    public MethodMatcher modifiers(int value, MatchType type) {
        modifiers = value;
        modifierMatch = type;
        return this;
    }

    public MethodMatcher addInvoke(MethodMatcher invoked) {
        invokes.add(invoked);
        return this;
    }

    public boolean matches(MethodData method) {
        if (name != null && !name.equals(method.getName())) return false;
        if (declaredClass != null && !declaredClass.equals(method.getDeclaredClassName())) return false;
        if (returnType != null && !returnType.equals(method.getReturnTypeName())) return false;
        // The lists are compared whole with equals, so a null entry is no wildcard here, unlike
        // DexKit, where a null parameter type matches any type at its position.
        if (paramTypes != null && !paramTypes.equals(method.getParamTypeNames())) return false;
        if (modifiers != 0 && !modifiersMatch(method.getModifiers(), modifiers, modifierMatch)) return false;
        for (MethodMatcher invoked : invokes) {
            if (method.getInvokes().stream().noneMatch(invoked::matches)) return false;
        }
        return true;
    }

    static boolean modifiersMatch(int actual, int wanted, MatchType type) {
        return type == MatchType.Equals ? actual == wanted : (actual & wanted) == wanted;
    }
}
