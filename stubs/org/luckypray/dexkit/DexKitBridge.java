/*
 * Replacement of DexKit's DexKitBridge for this module's build (DexKit is not served here). It
 * reads the classes*.dex entries of an APK (or of the jars a URLClassLoader names) with dexlib2
 * and answers the class queries the module makes by walking the parsed classes in Java code.
 */
package org.luckypray.dexkit;

import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.result.ClassData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DexKitBridge implements AutoCloseable {
    private final Map<String, ClassDef> definitions = new LinkedHashMap<>();
    private final Map<String, ClassData> classes = new HashMap<>();
    private boolean closed;

    private DexKitBridge() {
    }

    /** Reads the dex files inside the APK at the path; an unreadable APK gives an invalid bridge. */
    public static DexKitBridge create(String apkPath) {
        DexKitBridge bridge = new DexKitBridge();
        bridge.readApk(new File(apkPath));
        return bridge;
    }

    /** Reads the dex files of the jars or APKs the class loader loads from, where it names them. */
    public static DexKitBridge create(ClassLoader loader, boolean useMemoryDexFile) {
        DexKitBridge bridge = new DexKitBridge();
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                if ("file".equals(url.getProtocol())) bridge.readApk(new File(url.getPath()));
            }
        }
        return bridge;
    }

    public boolean isValid() {
        return !closed && !definitions.isEmpty();
    }

    @Override
    public void close() {
        closed = true;
        definitions.clear();
        classes.clear();
    }

    public List<ClassData> findClass(FindClass query) {
        List<ClassData> out = new ArrayList<>();
        for (String name : definitions.keySet()) {
            ClassData clazz = getClassData(name);
            if (query.getMatcher().matches(clazz)) out.add(clazz);
        }
        return out;
    }

    /** The class as the dex defines it, or null when no dex of the APK defines it. */
    public ClassData getClassData(String className) {
        if (!definitions.containsKey(className)) return null;
        return classData(className);
    }

    /** The class by name, defined in the dex or known by name only (a framework class). */
    public ClassData classData(String className) {
        return classes.computeIfAbsent(className, name -> new ClassData(this, name, definitions.get(name)));
    }

    /** Java type name of a dex type descriptor, as "int", "java.lang.String" or "byte[]". */
    public static String typeName(String descriptor) {
        if (descriptor.startsWith("[")) return typeName(descriptor.substring(1)) + "[]";
        switch (descriptor) {
            case "V": return "void";
            case "Z": return "boolean";
            case "B": return "byte";
            case "S": return "short";
            case "C": return "char";
            case "I": return "int";
            case "J": return "long";
            case "F": return "float";
            case "D": return "double";
            default: return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        }
    }

    private void readApk(File file) {
        if (!file.isFile()) return;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().matches("classes\\d*\\.dex")) continue;
                try (InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
                    // Without given opcodes, dexlib2 takes those of the file's own dex version.
                    DexBackedDexFile dex = DexBackedDexFile.fromInputStream(null, in);
                    for (ClassDef def : dex.getClasses()) definitions.putIfAbsent(typeName(def.getType()), def);
                }
            }
        } catch (IOException | RuntimeException e) {
            definitions.clear();
        }
    }
}
