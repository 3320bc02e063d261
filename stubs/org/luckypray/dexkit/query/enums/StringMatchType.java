/* Replacement of DexKit's StringMatchType for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.query.enums;

public enum StringMatchType {
    Equals,
    Contains
}
