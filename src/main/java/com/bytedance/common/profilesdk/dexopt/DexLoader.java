/*
 * Turns dex files into DexFile objects built from bytes held in memory. loadDexFiles sends zip
 * archives to readDexFilesFromZip and any other file to a single whole-file read. Both paths hand
 * each byte array to loadDexFromBytes, which wraps it in a ByteBuffer and calls a DexFile
 * constructor taking a ByteBuffer, looked up reflectively once and kept in bufferConstructor.
 */
package com.bytedance.common.profilesdk.dexopt;

import com.bytedance.common.profilesdk.util.FileUtils;

import dalvik.system.DexFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DexLoader {
    /**
     * Null until the first loadDexFromBytes call, then reused for every later load.
     */
    static Constructor<?> bufferConstructor;

    /**
     * Looks up a declared constructor reflectively through
     * {@link Class#getDeclaredConstructor(Class[])} and makes it accessible.
     *
     * @param clazz        ClassObject to get Constructor
     * @param parameclazz0 param class of Constructor
     * @return Constructor of the class
     */
    public static Constructor<?> getDeclaredConstructor(Class<?> clazz,
                                                        Class<?> parameclazz0)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Class.getDeclaredConstructor is itself fetched as a Method and invoked reflectively,
        // with its Class[] varargs parameter as the single declared parameter type.
        Method method = Class.class.getDeclaredMethod("getDeclaredConstructor", new Class[]{Class[].class});
        method.setAccessible(true);

        // The outer Object[] holds one element, the Class[] of parameter types, so invoke passes
        // it as that single varargs argument instead of spreading it.
        Constructor<?> constructor = (Constructor<?>) method.invoke(clazz, new Object[]{new Class[]{parameclazz0}});
        if (null != constructor && !constructor.isAccessible())
            constructor.setAccessible(true);
        return constructor;
    }

    private static DexFile loadDexFromBytes(byte[] bytes) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (null == bufferConstructor) {
            bufferConstructor = getDeclaredConstructor(DexFile.class, ByteBuffer.class);
        }

        return (DexFile) bufferConstructor.newInstance(ByteBuffer.wrap(bytes));
    }

    private static List<DexFile> readDexFilesFromZip(String zipFile) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        final List<DexFile> dexFiles = new ArrayList<>();
        try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry = inputStream.getNextEntry();
            final byte[] buffer = new byte[1024];
            while (null != zipEntry) {
                // The whole entry name is tested, so "classes.dex" and "classes2.dex" match but
                // "assets/classes.dex" does not.
                if (!zipEntry.isDirectory() && zipEntry.getName().startsWith("classes") && zipEntry.getName().endsWith("dex")) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
                    int readBytes;
                    // ZipInputStream.read stops at the end of the current entry, so this loop
                    // collects exactly one entry's bytes.
                    while ((readBytes = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, readBytes);
                    }
                    DexFile dexFile = loadDexFromBytes(outputStream.toByteArray());
                    if (null != dexFile) {
                        dexFiles.add(dexFile);
                    }
                }
                zipEntry = inputStream.getNextEntry();
            }
        }
        return dexFiles;
    }

    public static List<DexFile> loadDexFiles(String fileName) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        if (FileUtils.isZipFile(new File(fileName))) {
            return readDexFilesFromZip(fileName);
        } else {
            List<DexFile> dexFiles = new ArrayList<>();
            // A file that is not a zip is read whole as one raw dex, so this list always holds one
            // element.
            dexFiles.add(loadDexFromBytes(FileUtils.readBytes(new File(fileName))));
            return dexFiles;
        }
    }
}
