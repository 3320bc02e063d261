/* Replacement of DexKit's FindClass query for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.ClassMatcher;

public final class FindClass {
    private ClassMatcher matcher = ClassMatcher.create();

    public static FindClass create() {
        return new FindClass();
    }

    public FindClass matcher(ClassMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    public ClassMatcher getMatcher() {
        return matcher;
    }
}
