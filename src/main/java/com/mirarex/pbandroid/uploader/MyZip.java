/*
 * Packs the given files into a flat zip archive with one entry per existing file, named by its
 * base name, and creates the archive's parent folder first if it is missing.
 */
package com.mirarex.pbandroid.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MyZip {
    public static void createZip(File zipFile, Vector<File> files) throws Exception {
        String path = zipFile.getAbsoluteFile().getParent();
        File tFile = new File(path);
        if (!tFile.exists()) {
            tFile.mkdir();
        }
        FileOutputStream fos = new FileOutputStream(zipFile);
        ZipOutputStream zos = new ZipOutputStream(fos);
        FileInputStream fis = null;

        try {
            for (File file : files) {
                // Missing files are skipped; since entries use only the file name, two files with
                // the same name make putNextEntry throw a ZipException.
                if (file.exists()) {
                    ZipEntry ze = new ZipEntry(file.getName());
                    fis = new FileInputStream(file);
                    // ZipEntry时，一定要执行zos.putNextEntry(ze)，要不然会出现
                    // java.util.zip.ZipException
                    zos.putNextEntry(ze);
                    // Copies each file in 4 KB chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    fis.close();
                    // Cleared so the finally block does not close the same stream again.
                    fis = null;
                }
            }
            zos.finish();
            zos.close();
            fos.close();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            try {
                zos.close();
            } catch (IOException e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
