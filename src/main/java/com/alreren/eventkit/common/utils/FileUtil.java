/*
 * Static file helpers for writing a whole file, testing existence, listing a directory's entries
 * by name suffix or prefix, and counting lines. Each method opens its own writers, readers or
 * streams in try-with-resources, so no handle stays open between calls. None of them descend into
 * subdirectories.
 */
package com.alreren.eventkit.common.utils;

import io.jsonwebtoken.lang.Strings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class FileUtil {

    /**
     * 写文件
     * @param filePath 文件路径
     * @param content 文件内容
     * @throws Exception 抛出异常
     */
    public static void writeFile(String filePath,String content) throws Exception{
        // FileWriter without an append flag truncates any existing file; println then adds the
        // platform line separator after the content.
        try(FileWriter fw = new FileWriter(filePath);PrintWriter out = new PrintWriter(fw)){
            out.write(content);
            out.println();
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * 文件是否存在
     * @param filePath 文件路径
     * @return 若存在，则true；否则false
     */
    public static Boolean isExists(String filePath){
        File f = new File(filePath);
        // A path that exists but is a directory counts as absent.
        if (f.exists() && !f.isDirectory()){
            return true;
        }
        else {
            return false;
        }
    }

    public static Boolean isDirectory(String filePath){
        File f = new File(filePath);
        return f.isDirectory();
    }

    /**
     * 列出给定目录下以 suffix 结尾的文件
     * @param path 路径
     * @param suffix 后缀
     * @return 返回目录下所有以 suffix 结尾的文件
     * @throws IOException 抛出异常
     */
    public static List<String> listAllFileNameWithSuffix(String path, String suffix) throws IOException {
        List<String> retList = new ArrayList<>();
        // A null or blank path or suffix returns an empty list without touching the filesystem; a
        // missing directory makes Files.list throw instead.
        if (Strings.hasText(path) && Strings.hasText(suffix)) {
            try (Stream<Path> entries = Files.list(Paths.get(path))) {
                entries.forEach(entry->{
                    // The suffix is matched against the whole path string, so suffix .log matches
                    // dir/a.log; each result is the directory joined with the entry name.
                    if (entry.toString().endsWith(suffix)) {
                        retList.add(entry.toString());
                    }
                });
            }
            return retList;
        }
        else {
            return retList;
        }
    }

    /**
     * 列出给定目录下文件名以 prefix 开头的文件
     * @param path 路径
     * @param prefix 前缀
     * @return 返回目录下所有文件名以 prefix 开头的文件
     * @throws IOException 抛出异常
     */
    public static List<String> listAllFileNameWithPrefix(String path, String prefix) throws IOException {
        List<String> retList = new ArrayList<>();
        if (Strings.hasText(path) && Strings.hasText(prefix)) {
            try (Stream<Path> entries = Files.list(Paths.get(path))) {
                entries.forEach(entry->{
                    // Unlike the suffix variant, only the file name is tested, so a prefix that
                    // matches only the directory part never matches.
                    if (entry.getFileName().toString().startsWith(prefix)) {
                        retList.add(entry.toString());
                    }
                });
            }
            return retList;
        }
        else {
            return retList;
        }
    }

    /**
     * 获取文件行数
     * @param file 文件
     * @return 返回文件行数
     * @throws IOException 抛出异常
     */
    public static long getLineNumber(File file) throws IOException {
        if (file.exists()) {
            long lines = 0;
            try (FileReader fileReader = new FileReader(file);
                 LineNumberReader lineNumberReader = new LineNumberReader(fileReader)
            ) {
                // Skipping to the end makes the reader consume every character, counting line
                // terminators as it goes.
                lineNumberReader.skip(Long.MAX_VALUE);
                // Terminator count plus one: a\nb gives 2, a\nb\n gives 3, and an empty existing
                // file gives 1. Content x written by writeFile therefore reports 2.
                lines = lineNumberReader.getLineNumber() + 1;
            }
            return lines;
        }
        // A missing file returns 0 rather than throwing.
        return 0;
    }
}
