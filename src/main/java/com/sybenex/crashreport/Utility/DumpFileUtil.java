/*
 * Static helpers for crash-dump files: Base64 conversion between bytes and text, reading a file as
 * newline-terminated text or as raw bytes, and GZIP compression and decompression from one file
 * path to another. The methods share no state and can be called in any order. readFile passes its
 * IOException to the caller. The GZIP methods and readBytesFromFile print the exception instead,
 * so a caller only sees failure as a missing or incomplete output file or an unfilled array.
 */
package com.sybenex.crashreport.Utility;

import android.util.Base64;

import com.sybenex.crashreport.NCCRLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DumpFileUtil {

    public static String EncodeBase64(byte[] f){
        // NO_WRAP keeps the encoded text on one line. The ASCII output is then wrapped in a String
        // using the platform default charset.
        return new String(Base64.encode(f, Base64.NO_WRAP));
    }

    public static String DecodeBase64(String str){
        // DEFAULT decoding accepts input with or without line breaks, so output from EncodeBase64
        // decodes back. The decoded bytes are then read as text in the default charset.
        return new String(Base64.decode(str, Base64.DEFAULT));
    }

    /**
     * Every line, including the last, gets a trailing "\n". So "a\r\nb" comes back as "a\nb\n",
     * and an empty file gives "".
     */
    public static String readFile(String path) throws IOException {
        BufferedReader bf = new BufferedReader(new FileReader(path));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line = bf.readLine();
            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
                line = bf.readLine();
            }
            return stringBuilder.toString();
        } finally {
            bf.close();
        }
    }

    // 압축 해제할 GZIP 파일의 경로
    public static void decompressGzipFile(String filePath, String outputPath) {
        // try-with-resources closes the output file and both input streams even when reading fails
        // partway.
        try (FileInputStream fis = new FileInputStream(filePath);
             GZIPInputStream gzipInputStream = new GZIPInputStream(fis);
             FileOutputStream fos = new FileOutputStream(outputPath)) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = gzipInputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] readBytesFromFile(String path) {
        FileInputStream inputStream = null;
        byte[] bytes = null;

        try {
            File file = new File(path);
            // The array is sized from the file's length before the file is opened. A missing file
            // has length 0, so the catch below returns an empty array.
            bytes = new byte[(int) file.length()];

            inputStream = new FileInputStream(file);
            inputStream.read(bytes);

            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    public static void compressGzipFile(String strFilePath, String zipFilePath) {
        GZIPOutputStream gzipOutputStream = null;
        FileInputStream fileInputStream = null;
        try {

            FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
            gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            byte[] buffer = new byte[8192];

            //file input stream
            fileInputStream = new FileInputStream(strFilePath);
            int iReadByte = 0;
            while ((iReadByte = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                gzipOutputStream.write(buffer, 0, iReadByte);
            }
            fileInputStream.close();
            // The GZIP stream is closed before the sizes are logged, because closing flushes the
            // compressed data and trailer. Without this, the logged gzip size would be short.
            gzipOutputStream.close();

            // make log - NetworkInfo
            File orig = new File(strFilePath);
            if (orig.exists())
            {
                String logStr =  "[compressGzipFile] file name = " + orig.getName() + ", size : " + Long.toString(orig.length()) + " bytes";
                NCCRLogManager.v(logStr);
            }

            // make log - NetworkInfo gzip
            File gzip = new File(zipFilePath);
            if (gzip.exists())
            {
                String logStr =  "[compressGzipFile] gzipfile name [Network Info]= " + gzip.getName() + ", size : " + Long.toString(gzip.length()) + " bytes";
                NCCRLogManager.v(logStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // On success the streams are already closed here. After an exception this releases
            // whichever of them were opened.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
