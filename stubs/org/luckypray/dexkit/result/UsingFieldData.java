/* Replacement of DexKit's UsingFieldData for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.result;

public final class UsingFieldData {
    private final FieldData field;
    private final FieldUsingType usingType;

    UsingFieldData(FieldData field, FieldUsingType usingType) {
        this.field = field;
        this.usingType = usingType;
    }

    public FieldData getField() {
        return field;
    }

    public FieldUsingType getUsingType() {
        return usingType;
    }
}
