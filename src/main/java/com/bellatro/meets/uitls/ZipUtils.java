/*
 * File helpers for mask packs: read a whole file as UTF-8 text, unpack a zip into a folder, delete
 * a file. Each method that opens a stream closes it in a finally block, and I/O errors are thrown
 * to the caller. readAll is the shared read loop.
 */
package com.bellatro.meets.uitls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Mask packs: reading their json, unpacking the downloaded zip and deleting it.
 */
public class ZipUtils {

    /**
     * 读取文件的全部内容（UTF-8）
     */
    public static String readFileSdcardFile(String path) throws IOException {
        // The stream is closed in the finally block, even when reading or decoding throws.
        InputStream in = new FileInputStream(path);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * 解压到 folderPath 下。A pack zipped as "name/name/..." ends up in folderPath/name/name/,
     * where MaskGridAdapter looks for it.
     *
     * @return the folder the entries were written to
     */
    public static String upZipFile(File zipFile, String folderPath) throws IOException {
        File target = new File(folderPath);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name is resolved against the target folder, so the folders inside the
                // zip are kept.
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here, because a zip may list files without separate
                // entries for their folders.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    // On a ZipInputStream, readAll stops at the end of the current entry, not the
                    // end of the zip.
                    os.write(readAll(zis));
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
        // The path is returned even when the zip had no entries.
        return target.getAbsolutePath();
    }

    public static boolean DeletFile(String path) {
        // Returns false when the file does not exist, or when it is a folder that is not empty.
        return new File(path).delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream. The count n matters, because the last chunk
        // can be shorter than 4096 bytes.
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return bos.toByteArray();
    }
}
