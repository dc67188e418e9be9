/*
 * Checks that a file starts with the 10 bytes of SILK_HEADER and, if so, passes it to the native
 * convert method of the silkx library, using fixed output paths in AppPaths.CACHE_DIR. Every
 * outcome goes to the ConvertCallback: onSuccess with the dest.mp3 path, onFailure, or
 * onInvalidFormat. Reading the file and running the native conversion both block, hence the
 * WorkerThread annotation.
 */
package com.dalnonia.nxz.common.utils;

import androidx.annotation.WorkerThread;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.AppPaths;
import unnamed.ConvertCallback;

public class JNI {
    static {
        System.loadLibrary("silkx");
    }

    public native int convert(String filepath, String destPath, String tempPath);

    /**
     * silk 文件头标识
     */
    public static final byte[] SILK_HEADER = new byte[]{
            0x02, 0x23, 0x21, 0x53, 0x49, 0x4C, 0x4B, 0x5F, 0x56, 0x33
    };

    /**
     * silk文件转换，结果输出到缓存目录下的 dest.mp3
     *
     * @param filePath 待转换的文件路径
     * @param callback 转换结果回调 成功回调{@link ConvertCallback#onSuccess(String)}失败回调{@link ConvertCallback#onFailure()} 格式错误或读取失败回调{@link ConvertCallback#onInvalidFormat()}
     */
    @WorkerThread
    public void convertFile(String filePath,ConvertCallback callback) {
        // Every result is reported only through the callback, so without one nothing is done.
        if (callback == null) {
            return;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            byte[] headBuffer = new byte[10];
            dataInputStream.read(headBuffer);
            fileInputStream.close();
            dataInputStream.close();
            if (Arrays.equals(SILK_HEADER, headBuffer)) {
                File file = new File(AppPaths.CACHE_DIR);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File destFile = new File(file, "dest.mp3");
                File tempFile = new File(file, "temp.mp3");
                // Outputs left over from an earlier call are deleted so the native code starts
                // with neither file present.
                if (destFile.exists()) {
                    destFile.delete();
                }
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                int ret = convert(filePath, destFile.getAbsolutePath(), tempFile.getAbsolutePath());
                // Only a return of exactly 1 is success; any other value reports onFailure.
                if (ret == 1) {
                    callback.onSuccess(destFile.getAbsolutePath());
                } else {
                    callback.onFailure();
                }
            } else {
                callback.onInvalidFormat();
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onInvalidFormat();
        }
    }
}
