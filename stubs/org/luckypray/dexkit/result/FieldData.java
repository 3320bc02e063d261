/* Replacement of DexKit's FieldData for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.result;

import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.luckypray.dexkit.DexKitBridge;

import java.util.Objects;

public final class FieldData {
    private final String declaredClass;
    private final String name;
    private final String type;
    private final int modifiers;

    FieldData(Field field) {
        this(field, field.getAccessFlags());
    }

    FieldData(FieldReference field, int modifiers) {
        declaredClass = DexKitBridge.typeName(field.getDefiningClass());
        name = field.getName();
        type = DexKitBridge.typeName(field.getType());
        this.modifiers = modifiers;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return type;
    }

    public String getDeclaredClassName() {
        return declaredClass;
    }

    public int getModifiers() {
        return modifiers;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FieldData)) return false;
        FieldData field = (FieldData) other;
        return declaredClass.equals(field.declaredClass) && name.equals(field.name) && type.equals(field.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaredClass, name, type);
    }

    @Override
    public String toString() {
        return declaredClass + "->" + name + ":" + type;
    }
}
