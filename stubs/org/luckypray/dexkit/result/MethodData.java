/*
 * Replacement of DexKit's MethodData for this module's build (DexKit is not served here): a method
 * defined in the dex, with its code read by dexlib2, or one known from an invoke only.
 */
package org.luckypray.dexkit.result;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.luckypray.dexkit.DexKitBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MethodData {
    private static final int CONSTRUCTOR_FLAG = 0x10000;

    private final DexKitBridge dex;
    private final MethodReference reference;
    private final MethodImplementation code;
    private final int modifiers;
    private final List<String> paramTypes = new ArrayList<>();

    MethodData(DexKitBridge dex, Method method) {
        this(dex, method, method.getImplementation(), method.getAccessFlags() & ~CONSTRUCTOR_FLAG);
    }

    private MethodData(DexKitBridge dex, MethodReference reference, MethodImplementation code, int modifiers) {
        this.dex = dex;
        this.reference = reference;
        this.code = code;
        this.modifiers = modifiers;
        for (CharSequence type : reference.getParameterTypes()) paramTypes.add(DexKitBridge.typeName(type.toString()));
    }

    public String getName() {
        return reference.getName();
    }

    public String getDeclaredClassName() {
        return DexKitBridge.typeName(reference.getDefiningClass());
    }

    public List<String> getParamTypeNames() {
        return Collections.unmodifiableList(paramTypes);
    }

    public int getParamCount() {
        return paramTypes.size();
    }

    public String getReturnTypeName() {
        return DexKitBridge.typeName(reference.getReturnType());
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean isConstructor() {
        return "<init>".equals(getName());
    }

    public List<String> getOpNames() {
        List<String> out = new ArrayList<>();
        for (Instruction instruction : instructions()) out.add(instruction.getOpcode().name);
        return out;
    }

    public List<String> getUsingStrings() {
        List<String> out = new ArrayList<>();
        for (Instruction instruction : instructions()) {
            if (instruction instanceof ReferenceInstruction
                    && ((ReferenceInstruction) instruction).getReference() instanceof StringReference) {
                out.add(((StringReference) ((ReferenceInstruction) instruction).getReference()).getString());
            }
        }
        return out;
    }

    public List<UsingNumberData> getUsingNumbers() {
        List<UsingNumberData> out = new ArrayList<>();
        for (Instruction instruction : instructions()) {
            boolean wide = instruction.getOpcode().name.startsWith("const-wide");
            if (instruction instanceof NarrowLiteralInstruction && !wide) {
                out.add(new UsingNumberData(((NarrowLiteralInstruction) instruction).getNarrowLiteral(), 32));
            } else if (instruction instanceof WideLiteralInstruction) {
                out.add(new UsingNumberData(((WideLiteralInstruction) instruction).getWideLiteral(), wide ? 64 : 32));
            }
        }
        return out;
    }

    /** The methods this one calls, resolved to the dex's definition where it has one. */
    public List<MethodData> getInvokes() {
        List<MethodData> out = new ArrayList<>();
        for (Instruction instruction : instructions()) {
            if (!(instruction instanceof ReferenceInstruction)
                    || !(((ReferenceInstruction) instruction).getReference() instanceof MethodReference)) continue;
            MethodReference invoked = (MethodReference) ((ReferenceInstruction) instruction).getReference();
            ClassData owner = dex.getClassData(DexKitBridge.typeName(invoked.getDefiningClass()));
            MethodData defined = owner == null ? null : owner.method(invoked);
            out.add(defined != null ? defined : new MethodData(dex, invoked, null, 0));
        }
        return out;
    }

    public List<UsingFieldData> getUsingFields() {
        List<UsingFieldData> out = new ArrayList<>();
        for (Instruction instruction : instructions()) {
            if (!(instruction instanceof ReferenceInstruction)
                    || !(((ReferenceInstruction) instruction).getReference() instanceof FieldReference)) continue;
            FieldReference field = (FieldReference) ((ReferenceInstruction) instruction).getReference();
            Opcode opcode = instruction.getOpcode();
            FieldUsingType type = opcode.name.startsWith("iput") || opcode.name.startsWith("sput")
                    ? FieldUsingType.Write : FieldUsingType.Read;
            out.add(new UsingFieldData(fieldData(field), type));
        }
        return out;
    }

    boolean sameSignature(MethodReference other) {
        return reference.getName().equals(other.getName())
                && reference.getReturnType().equals(other.getReturnType())
                && reference.getParameterTypes().toString().equals(other.getParameterTypes().toString());
    }

    private FieldData fieldData(FieldReference field) {
        ClassData owner = dex.getClassData(DexKitBridge.typeName(field.getDefiningClass()));
        if (owner != null) {
            for (FieldData defined : owner.getFields()) {
                if (defined.getName().equals(field.getName())
                        && defined.getTypeName().equals(DexKitBridge.typeName(field.getType()))) return defined;
            }
        }
        return new FieldData(field, 0);
    }

    private Iterable<? extends Instruction> instructions() {
        return code == null ? Collections.emptyList() : code.getInstructions();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MethodData)) return false;
        MethodData method = (MethodData) other;
        return getDeclaredClassName().equals(method.getDeclaredClassName()) && sameSignature(method.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDeclaredClassName(), getName(), paramTypes);
    }

    @Override
    public String toString() {
        return getDeclaredClassName() + "->" + getName() + paramTypes + getReturnTypeName();
    }
}
