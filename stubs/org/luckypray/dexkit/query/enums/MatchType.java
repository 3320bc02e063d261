/* Replacement of DexKit's MatchType for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.query.enums;

public enum MatchType {
    Equals,
    Contains
}
