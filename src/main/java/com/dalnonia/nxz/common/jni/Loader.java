/*
 * Drives a native library that lists source file paths and exports thumbnails for them.
 * prepareFiles builds the work paths on external storage, copies an ini from assets and
 * initializes the library. loadFilePaths has the library write a JSON list of paths to files.json
 * and splits it into strings. loadPhotos hands each path back, and the library writes thumbnails
 * to outputDir and describes them in photo.json, which is parsed into PhotoFile entries. The path
 * fields and the initialized flag are set by prepareFiles, which loadFilePaths runs lazily, so
 * loadFilePaths should run before loadPhotos.
 */
package com.dalnonia.nxz.common.jni;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.dalvoro.base.component.BaseApp;
import com.dalnonia.nxz.common.model.ThumbnailListModel;
import com.dalnonia.search.model.PhotoFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPaths;
import unnamed.ExportType;
import unnamed.FileHelper;
import com.google.gson.reflect.TypeToken;
import unnamed.JsonUtils;
import unnamed.LogUtil;

public class Loader {

    static {
        // Runs once when the class is loaded; every native method below needs this library loaded
        // first.
        System.loadLibrary("native-lib");
    }

    public String filesJsonPath;
    public String photoJsonPath;
    public String outputDir;

    public native int Initlibexportfile(String androiddatafolder, String curWorkFolder, String serverfolder);

    public native int ExportAndroidFilePath(int fileType, String jsonPath);

    public native int ExportAndroidFile(int fileType, String cacheFile, String exportDir, String jsonPath);


    /**
     * Becomes true only after every step of prepareFiles has succeeded.
     */
    public boolean initialized = false;

    /**
     * Creates the output directory and JSON files, copies the ini from assets, then initializes
     * the native library. If an IOException occurs, initialized stays false, and loadFilePaths
     * returns no paths and tries again on its next call.
     */
    @WorkerThread
    public void prepareFiles(Context context) {
        try {
            filesJsonPath = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + "/files.json";
            photoJsonPath = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + "/photo.json";
            outputDir = AppPaths.THUMBNAIL_DIR;
            File filesJson = new File(filesJsonPath);
            File photoJson = new File(photoJsonPath);
            File outputdir = new File(outputDir);

            if (!outputdir.exists()) {
                outputdir.mkdirs();
            }

            if (!filesJson.exists()) {
                // Creating the parent here also gives photo.json its directory. Both files share
                // it, and photo.json is only created, with no mkdirs of its own.
                filesJson.getParentFile().mkdirs();
                filesJson.createNewFile();
            }

            if (!photoJson.exists()) {
                photoJson.createNewFile();
            }

            InputStream iniIS = context.getAssets().open("file_path_config.ini");
            File iniDir = new File(Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + "/ini");
            if (!iniDir.exists()) {
                iniDir.mkdirs();
            }

            File ini = new File(iniDir, "file_path_config.ini");

            // Deleting first means each run copies a fresh ini from assets in place of whatever
            // was left before.
            if (ini.exists()) {
                ini.delete();
            }

            FileHelper.copyToFile(iniIS, ini);

            // The same ini directory is passed for all three folder arguments.
            Initlibexportfile(iniDir.getAbsolutePath(), iniDir.getAbsolutePath(), iniDir.getAbsolutePath());

            initialized = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @WorkerThread
    public String[] loadFilePaths() {

        if (!initialized) {
            prepareFiles(BaseApp.getInstance());
        }
        // The native library is not used before it has been initialized.
        if (!initialized) {
            return new String[0];
        }

        // The native call writes its result into files.json, which is read back on the next line.
        ExportAndroidFilePath(ExportType.EXPORT_THUMBNAIL_TYPE.getCode(), filesJsonPath);

        String data = FileHelper.readText(filesJsonPath);
        // Strip whitespace, brackets and quotes so the JSON array becomes a plain comma-separated list
        data = data.replaceAll("\\t|\\r|\\n|\\s|\\[|]|\"|\\\\r", "");

        // A file holding ["/a/1.db","/b/2.db"] gives two paths. A file holding [] gives one empty
        // string, because splitting an empty string yields one element.
        return data.split(",");
    }

    @WorkerThread
    public List<PhotoFile> loadPhotos(String[] paths) {

        List<PhotoFile> photoFiles = new ArrayList<>();

        if (paths == null || paths.length == 0) {
            return photoFiles;
        }

        for (String path : paths) {

            // photo.json is overwritten for each path, so it is read before the next call.
            ExportAndroidFile(ExportType.EXPORT_THUMBNAIL_TYPE.getCode(), path, outputDir, photoJsonPath);

            String data = FileHelper.readText(photoJsonPath);

            // An empty file, the literal text "null" or a list without thumbnails skips this path
            // and the loop moves on to the next one.
            if (!TextUtils.isEmpty(data) && !data.equals("null")) {
                ThumbnailListModel thumbnailListModel = JsonUtils.fromJson(data, new TypeToken<ThumbnailListModel>() {
                }.getType());
                if (thumbnailListModel == null || thumbnailListModel.getThumbnails() == null || thumbnailListModel.getThumbnails().isEmpty()) {
                    continue;
                }
                PhotoFile photoFile;
                // Each thumbnail becomes one PhotoFile. File.length gives 0 when the file is
                // missing, and a bad time string gives 0 through parseDateTime.
                for (ThumbnailListModel.Thumbnail thumbnail : thumbnailListModel.getThumbnails()) {
                    photoFile = new PhotoFile();
                    File file = new File(thumbnail.getPath());
                    photoFile.setPath(file.getAbsolutePath());
                    photoFile.setDateModified(thumbnail.parseDateTime());
                    photoFile.setSize(file.length());
                    photoFiles.add(photoFile);
                }
            } else {
                LogUtil.debug("PHOTO_LIST_LOOP", "photo null");
            }
        }
        LogUtil.debug("PHOTO_LIST_LOOP", photoFiles.size() + "");

        return photoFiles;
    }

}
