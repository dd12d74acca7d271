/*
 * Stands in for ART's dex loading under Robolectric (the host): a shadow of
 * dalvik.system.BaseDexClassLoader that defines a plugin's classes from the .class entries of the
 * plugin APK where a device would read classes.dex. The classes are defined in the real loader
 * itself (ClassLoader.defineClass, which needs --add-opens java.base/java.lang=ALL-UNNAMED), so a
 * plugin class's getClassLoader() is the plugin's own PluginClassLoader, and what the APK lacks is
 * asked of the parent first as usual. Registered in src/test/resources/robolectric.properties.
 */
package com.mellario.host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @RealObject
    private BaseDexClassLoader realLoader;

    private String dexPath;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        this.dexPath = dexPath;
        Shadow.invokeConstructor(BaseDexClassLoader.class, realLoader, from(String.class, dexPath),
                from(File.class, optimizedDirectory), from(String.class, librarySearchPath),
                from(ClassLoader.class, parent));
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String entryName = name.replace('.', '/') + ".class";
        if (dexPath != null) {
            for (String path : dexPath.split(File.pathSeparator)) {
                byte[] bytes = read(path, entryName);
                if (bytes != null) {
                    return define(name, bytes);
                }
            }
        }
        throw new ClassNotFoundException(name + " not in " + dexPath);
    }

    private static byte[] read(String path, String entryName) throws ClassNotFoundException {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(entryName + " unreadable in " + path, e);
        }
    }

    private Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
        try {
            Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class,
                    byte[].class, int.class, int.class);
            defineClass.setAccessible(true);
            return (Class<?>) defineClass.invoke(realLoader, name, bytes, 0, bytes.length);
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException(name, e.getCause() != null ? e.getCause() : e);
        }
    }
}
