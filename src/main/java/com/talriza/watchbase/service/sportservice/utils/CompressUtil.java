/*
 * Packs a file or a whole folder tree into one zip with the JDK's ZipOutputStream, and deletes a
 * file or tree recursively. zip walks the tree depth first through addChildren, which gives each
 * folder an entry ending in "/" and each file an entry named by its path below the source. addFile
 * streams each file's bytes into the entry that is open.
 */
package com.talriza.watchbase.service.sportservice.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

    /**
     * Zips the file, or the folder and all under it, into destZip. isCreateDir keeps the folder's
     * own name as the root entry. Encryption is not supported: only "" (no password) is accepted.
     *
     * @return the zip's path, or null on failure
     */
    public static String zip(String src, String destZip, boolean isCreateDir, String password) {
        File source = new File(src);
        // The check runs before destZip is opened, so a missing source or a non-empty password
        // leaves no file behind.
        if (!source.exists() || (password != null && password.length() > 0)) {
            return null;
        }
        // Closing the stream at the end of the try writes the zip's central directory. On an
        // IOException the partial zip is deleted and null is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destZip))) {
            if (source.isDirectory()) {
                // Without isCreateDir the children sit at the top of the zip. For example, folder
                // a holding b.txt gives the entry "b.txt" rather than "a/" and "a/b.txt".
                String root = isCreateDir ? source.getName() + "/" : "";
                if (isCreateDir) {
                    out.putNextEntry(new ZipEntry(root));
                    out.closeEntry();
                }
                addChildren(out, source, root);
            } else {
                // A single file always becomes one entry under its bare name, and isCreateDir has
                // no effect.
                addFile(out, source, source.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
            new File(destZip).delete();
            return null;
        }
        return destZip;
    }

    private static void addChildren(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // listFiles gives null when the folder cannot be listed, and that folder is skipped
        // without an error.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + child.getName() + "/"));
                out.closeEntry();
                addChildren(out, child, prefix + child.getName() + "/");
            } else {
                addFile(out, child, prefix + child.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
        out.closeEntry();
    }

    /**
     * Deletes the file, or the folder and all under it.
     */
    public static void deleteAll(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete fails on a folder that still has
        // contents. A plain file lists as null and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result of delete is not checked, so a missing path or a failed delete goes
        // unnoticed.
        file.delete();
    }
}
