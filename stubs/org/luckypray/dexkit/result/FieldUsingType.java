/* Replacement of DexKit's FieldUsingType for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.result;

public enum FieldUsingType {
    Read,
    Write
}
