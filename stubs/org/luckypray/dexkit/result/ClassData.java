/* Replacement of DexKit's ClassData for this module's build (DexKit is not served here). */
package org.luckypray.dexkit.result;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.luckypray.dexkit.DexKitBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassData {
    private final DexKitBridge dex;
    private final String name;
    private final ClassDef def;
    private List<MethodData> methods;
    private List<FieldData> fields;

    public ClassData(DexKitBridge dex, String name, ClassDef def) {
        this.dex = dex;
        this.name = name;
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return def == null ? 0 : def.getAccessFlags();
    }

    /** The superclass, known by name only when the dex does not define it; null for none. */
    public ClassData getSuperClass() {
        return def == null || def.getSuperclass() == null ? null
                : dex.classData(DexKitBridge.typeName(def.getSuperclass()));
    }

    public List<ClassData> getInterfaces() {
        List<ClassData> out = new ArrayList<>();
        if (def != null) for (String type : def.getInterfaces()) out.add(dex.classData(DexKitBridge.typeName(type)));
        return out;
    }

    public List<MethodData> getMethods() {
        if (methods == null) {
            methods = new ArrayList<>();
            if (def != null) for (Method method : def.getMethods()) methods.add(new MethodData(dex, method));
        }
        return Collections.unmodifiableList(methods);
    }

    public List<FieldData> getFields() {
        if (fields == null) {
            fields = new ArrayList<>();
            if (def != null) for (Field field : def.getFields()) fields.add(new FieldData(field));
        }
        return Collections.unmodifiableList(fields);
    }

    /** The method the dex defines with that reference's name and signature, or null. */
    MethodData method(org.jf.dexlib2.iface.reference.MethodReference reference) {
        for (MethodData method : getMethods()) if (method.sameSignature(reference)) return method;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
