/*
 * Writes files and directory trees into a zip archive under chosen in-archive prefixes, and
 * extracts a GBK-named archive into a directory, either whole or only the entries under one name
 * prefix. For zipping, the public overloads build a map from prefix to files and open one
 * ZipOutputStream, and a private recursive method writes an entry for every file and directory.
 * For extraction, the public overloads reduce to a private method that filters entries, maps each
 * entry name to an output path, and rejects any path whose canonical form lies outside the target
 * directory. It then copies the contents, and any IOException is rethrown as ERPException.
 */
package com.calvito.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * ZIP压缩/解压工具类
 *
 */
public abstract class ZipUtils {

    /**
     * 压缩文件
     *
     * @param zip      zip压缩包文件路径
     * @param srcFiles 源文件
     * @throws IOException IO异常
     */
    public static void zipFiles(File zip, Collection<File> srcFiles) throws IOException {
        Map<String, Collection<File>> files = new HashMap<>();
        // The empty prefix puts the given files at the archive root.
        files.put("", srcFiles);
        zipFiles(zip, files);
    }

    /**
     * 压缩文件
     *
     * @param zip      zip压缩包文件路径
     * @param srcFiles 源文件. Key:压缩后的相对路径( ZIP里面的相对路径 )
     *                 注意：Key以及其子目录里的文件都会被放置到指定的相对路径下面
     * @throws IOException IO异常
     */
    public static void zipFiles(File zip, Map<String, Collection<File>> srcFiles) throws IOException {
        //zip压缩包输出流
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each map key is the in-archive prefix for its files. Archive order follows the
            // HashMap's iteration order, not insertion order.
            Iterator<Map.Entry<String, Collection<File>>> iterator = srcFiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Collection<File>> entry = iterator.next();
                String path = entry.getKey();
                Collection<File> files = entry.getValue();
                // The same entry name produced from two keys makes ZipOutputStream throw a
                // duplicate-entry ZipException.
                zipFiles(out, path, files.toArray(new File[files.size()]));
            }
        }
    }

    /**
     * 压缩文件
     *
     * @param out       输出流
     * @param path      文件路径
     * @param srcFiles  源文件
     * @throws IOException
     */
    private static void zipFiles(ZipOutputStream out, String path, File... srcFiles) throws IOException {
        // A null prefix is treated as the archive root.
        if(path == null) {
            path = "";
        }
        if(!"".equals(path)) {
            // Normalizes the prefix, so "docs\\img" becomes "docs/img/" before any child name is
            // appended.
            path = path.replace('\\', '/');
            if(!path.endsWith("/")) {
                path += "/";
            }
        }
        // One buffer is reused for every file copied in this call.
        byte[] buf = new byte[1024];
        for(int i = 0; i < srcFiles.length; i++) {
            if(srcFiles[i].isDirectory()) {
                File[] files = srcFiles[i].listFiles();
                String srcPath = srcFiles[i].getName();
                srcPath = srcPath.replace('\\', '/');
                if(!srcPath.endsWith("/")) {
                    srcPath += "/";
                }
                // Writes the directory entry first and then recurses with it as the prefix. For
                // example, directory "a" holding "b.txt" under prefix "x/" gives entries "x/a/"
                // and "x/a/b.txt".
                out.putNextEntry(new ZipEntry(path + srcPath));
                zipFiles(out, path + srcPath, files);
            } else {
                try (FileInputStream in = new FileInputStream(srcFiles[i])) {
                    // Only the file's own name is used, so its location on disk is not recorded in
                    // the archive.
                    out.putNextEntry(new ZipEntry(path + srcFiles[i].getName()));
                    int len;
                    while((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                }
            }
        }
    }

    /**
     * 解压缩文件到目标位置
     *
     * @param zipPath  zip包绝对路径
     * @param descDir  解压后的目标目录
     */
    public static void unZipFiles(File zipPath, File descDir) {
        // A null entry name means every entry in the archive is extracted.
        unZipFiles(zipPath, null, descDir);
    }

    /**
     * 解压缩文件到目标位置 ( 仅适合GBK编码的 ZIP包 )
     *
     * @param zipPath   zip包绝对路径
     * @param relativePath zip包相对路径[指定压缩包内哪些文件需要解压]
     * @param descDir   解压后的目标目录
     */
    public static void unZipFiles(File zipPath, String relativePath, File descDir) {
        unZipFiles(zipPath, relativePath, descDir.getAbsolutePath());
    }

    /**
     * 解压缩文件到目标位置 ( 仅适合GBK编码的 ZIP包 )
     *
     * @param zipFile   zip包绝对路径
     * @param entryName     zip包相对路径[指定压缩包内哪些文件需要解压]
     * @param descDir   解压后的目标目录
     */
    private static void unZipFiles(File zipFile, String entryName, String descDir) {
        // A missing archive is rejected before the target directory is created.
        if(zipFile == null || !zipFile.exists()) {
            throw new IllegalArgumentException("无效的解压文件");
        }
        File pathFile = new File(descDir);  //解压文件输出目录
        //如果指定目录不存在，则创建之
        if(!pathFile.exists()) {
            pathFile.mkdirs();
        }

        // Entry names are decoded as GBK, so archives whose names use another encoding may come
        // out with garbled paths.
        try(ZipFile zip = new ZipFile(zipFile, Charset.forName("GBK"))) {
            Enumeration<?> entries = zip.entries();
            //解压包内所有文件
            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // The filter is a plain string prefix test, so "doc" also matches "docs/a.txt".
                if(StringUtils.isNotBlank(entryName) && !zipEntryName.startsWith(entryName)) {
                    continue;   //不是指定的相对路径
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    //文件路径
                    descDir = descDir.replace('\\', '/');
                    if(!descDir.endsWith("/")) {
                        descDir += "/";
                    }
                    //最终保存的目的文件
                    String outPath = (descDir + zipEntryName).replace('\\', '/');
                    if(StringUtils.isNotBlank(entryName) && zipEntryName.startsWith(entryName)) {    //指定了相对路径
                        // With entryName "conf/" and entry "conf/app.xml" extracted into
                        // "/tmp/out/", the prefix is stripped, giving "/tmp/out/app.xml".
                        outPath = (descDir + zipEntryName.substring(entryName.length())).replace('\\', '/');
                    }
                    if(StringUtils.isNotBlank(entryName) && entryName.equals(zipEntryName)) {
                        //如果指定的就是文件，而不是目录的话，抽取改文件
                        if (entry.isDirectory()) {
                            //指定的相对路径是一个目录，其下的条目按前缀解压
                            continue;
                        }
                        // When the given name exactly matches a file entry, only its last segment
                        // is kept. For example, "conf/app.xml" lands at "/tmp/out/app.xml".
                        outPath = (descDir + zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1)).replace('\\', '/');
                    }
                    //目的文件必须位于解压目标目录之内
                    if(!new File(outPath).getCanonicalFile().toPath()
                            .startsWith(pathFile.getCanonicalFile().toPath())) {
                        // An entry such as "../x.txt" resolves outside the target and aborts the
                        // whole extraction. Files already written stay in place.
                        throw new IOException(String.format("无效的压缩包条目：%s", zipEntryName));
                    }
                    //文件所在目录不存在，则创建该目录
                    File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
                    // For a directory entry such as "a/", this parent path is the directory
                    // itself, so it is created here and the copy below is skipped.
                    if(!file.exists()) {
                        file.mkdirs();
                    }
                    //而且不是目录结尾就输出文件内容
                    if(!new File(outPath).isDirectory()) {
                        //保存文件
                        try (OutputStream out = new java.io.FileOutputStream(outPath)) {
                            // The copy reads the entry stream until it reports no more bytes.
                            byte[] bytes = new byte[1024];
                            int length = -1;
                            while((length = input.read(bytes)) > 0) {
                                out.write(bytes, 0, length);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Every IOException, including the out-of-target rejection, is rethrown unchecked with
            // the archive path.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解压文件错误：%s", zipFile.getAbsolutePath()), e);
        }
    }
}
