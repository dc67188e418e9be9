/*
 * Holds the LiveData for the video screens and passes work to scanning, filtering and recovery
 * singletons, turning each callback into a posted value. startScan keeps one FileScanner and
 * publishes its state codes and lists. The time filters, filterFilesByRange and postResult all
 * write resultFiles, setSelectedFiles and queryThumbnailFiles write selectedFiles, and
 * recoverFiles maps RecoveryListener callbacks to numbered RecoveryProgress states. Every write
 * uses postValue, so callbacks may arrive on any thread while observers receive them on the main
 * thread. onCleared cancels the scanner and the shared RecoveryManager.
 */
package com.dalnonia.nxz.main.video.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.search.model.VideoFile;

import java.util.List;

import unnamed.FileScanner;
import unnamed.RecoveryProgress;
import unnamed.StorageUtils;
import unnamed.AppPaths;
import unnamed.FileRepository;
import unnamed.ResultCallback;
import unnamed.FileProcessor;
import unnamed.FileResultCallback;
import unnamed.LogUtil;
import unnamed.RecoveryListener;
import unnamed.RecoveryManager;
import unnamed.ScanListener;

/**
 * 视频
 */
public class VideoVM extends AndroidViewModel {

    /**
     * Log tag for the scan callbacks.
     */
    public static final String TAG = VideoVM.class.getSimpleName();
    //选择的文件
    public MutableLiveData<List<VideoFile>> selectedFiles;
    //恢复进度
    public MutableLiveData<RecoveryProgress> recoveryState;
    //扫描进度
    public MutableLiveData<Integer> scanState;
    //扫描结果
    public MutableLiveData<List<VideoFile>> scanFiles;

    /**
     * Shared output of the time filters and postResult. A null value means the last
     * of these reported an error.
     */
    public MutableLiveData<List<VideoFile>> resultFiles;

    /**
     * Holds only the most recent scanner; startScan cancels the one before.
     */
    public FileScanner scanner;

    public VideoVM(@NonNull Application application) {
        super(application);
    }

    /**
     * Each LiveData is created lazily, so callers go through the getters; the public fields stay
     * null until the first call.
     */
    public MutableLiveData<List<VideoFile>> getSelectedFiles() {
        if (selectedFiles == null) {
            selectedFiles = new MutableLiveData<>();
        }
        return selectedFiles;
    }

    /**
     * The preview activity observes this, and only recoverFiles writes it.
     */
    public MutableLiveData<RecoveryProgress> getRecoveryState() {
        if (recoveryState == null) {
            recoveryState = new MutableLiveData<>();
        }
        return recoveryState;
    }

    /**
     * Receives codes 1, 2, 4 and 5 from the listener in startScan.
     */
    public MutableLiveData<Integer> getScanState() {
        if (scanState == null) {
            scanState = new MutableLiveData<>();
        }
        return scanState;
    }

    /**
     * Several methods write here, so the latest filter to report is the value observers end up
     * with.
     */
    public MutableLiveData<List<VideoFile>> getResultFiles() {
        if (resultFiles == null) {
            resultFiles = new MutableLiveData<>();
        }
        return resultFiles;
    }

    /**
     * Gets the lists from onProgress and then the final list from onFinish.
     */
    public MutableLiveData<List<VideoFile>> getScanFiles() {
        if (scanFiles == null) {
            scanFiles = new MutableLiveData<>();
        }
        return scanFiles;
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        // Does nothing before the first startScan.
        if (scanner != null) {
            scanner.cancel();
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        if (scanner != null) {
            scanner.cancel();
        }
        // cancel() takes no argument, so it is not tied to a recovery that this instance started.
        RecoveryManager.getInstance().cancel();
    }

    /**
     * 7到30天前
     */
    public void filter7To30DaysAgo(List<VideoFile> originList) {
        // The result or null goes to resultFiles; null marks onError, and its message is dropped.
        FileProcessor
                .getInstance()
                .sevenToThirtyDays(originList, new FileResultCallback<VideoFile>() {
                    @Override
                    public void onSuccess(List<VideoFile> result) {
                        getResultFiles().postValue(result);
                    }

                    @Override
                    public void onError(String error) {
                        getResultFiles().postValue(null);
                    }
                });
    }

    /**
     * 恢复
     */
    public void recoverFiles(List<VideoFile> originList) {

        // Each callback posts a fresh RecoveryProgress with its own code: scan start 1, progress
        // 2, cancel 3, finish 4, copy start 5, storage overflow 6.
        RecoveryManager.getInstance().recover(originList, AppPaths.RECOVERY_PATH, new RecoveryListener() {
            @Override
            public void onScanStart() {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(1);
                getRecoveryState().postValue(recoveryProgress);
            }

            @Override
            public void onProgress(int total, int current, String path, String note) {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                // total and current become the percent the activity shows on its button.
                recoveryProgress.setState(2);

                recoveryProgress.setTotal(total);
                recoveryProgress.setFinishedCount(current);
                recoveryProgress.setFilePath(path);
                recoveryProgress.setNote(note);
                getRecoveryState().postValue(recoveryProgress);
            }

            @Override
            public void onCancel() {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(3);
                getRecoveryState().postValue(recoveryProgress);
            }

            @Override
            public void onRecoveryStart() {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(5);
                getRecoveryState().postValue(recoveryProgress);
            }

            @Override
            public void onFinish(int count) {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(4);
                // The finished count is stored in total; the activity reads only the state code
                // for this case.
                recoveryProgress.setTotal(count);
                getRecoveryState().postValue(recoveryProgress);
            }

            @Override
            public void onStorageOverflow(int count) {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(6);
                // The activity shows this index plus one.
                recoveryProgress.setOverflowIndex(count);
                getRecoveryState().postValue(recoveryProgress);
            }
        });
    }

    /**
     * 开始扫描
     */
    public void startScan(final int type) {

        // Every call cancels the scanner still running and replaces the field with a new instance.
        if (scanner != null) {
            scanner.cancel();
        }
        // Each call builds a new scanner with its own listener.
        scanner = new FileScanner();
        scanner.setFileType(2);
        scanner.setScanListener(new ScanListener<VideoFile>() {
            @Override
            public void onFinish(List<VideoFile> items) {
                LogUtil.debug(TAG, "scan finish:" + items.size());
                // The final list replaces the earlier lists in scanFiles.
                getScanState().postValue(4);
                getScanFiles().postValue(items);
            }

            @Override
            public void onProgress(List<VideoFile> items) {
                LogUtil.debug(TAG, "scan progress:" + items.size());
                // Every progress callback posts state 2 together with the scanner's current list.
                getScanState().postValue(2);
                getScanFiles().postValue(items);
            }

            @Override
            public void onStart() {
                LogUtil.debug(TAG, "scan start");
                getScanState().postValue(1);
            }

            @Override
            public void onFail() {
                LogUtil.debug(TAG, "scan fail");
                getScanState().postValue(5);
            }
        });

        // type picks the folders: 1 WeChat's, 2 QQ's, any other value the whole device storage.
        // setFileType above is fixed whatever type is.
        if (type == 1) {
            scanner.useWeChatPaths();
        } else if (type == 2) {
            scanner.useQQPaths();
        } else {
            scanner.setScanPath(StorageUtils.getStoragePath(getApplication().getApplicationContext()));
        }

        // The listener and paths are set before start(), so the scan begins with them in place.
        scanner.start();
    }

    /**
     * 设置结果数据
     */
    public void postResult(List<VideoFile> result) {
        // Lets a caller place a list in resultFiles directly, next to the filter results.
        getResultFiles().postValue(result);
    }

    /**
     * 30天以前
     */
    public void filterOver30DaysAgo(List<VideoFile> files) {
        // Same contract as filter7To30DaysAgo: a list or null goes into resultFiles.
        FileProcessor
                .getInstance()
                .overThirtyDays(files, new FileResultCallback<VideoFile>() {
                    @Override
                    public void onSuccess(List<VideoFile> result) {
                        getResultFiles().postValue(result);
                    }

                    @Override
                    public void onError(String error) {
                        getResultFiles().postValue(null);
                    }
                });

    }

    /**
     * 最近7天
     */
    public void filterLast7Days(List<VideoFile> files) {
        // Same contract as the other time filters: a list, or null on error.
        FileProcessor
                .getInstance()
                .lastSevenDays(files, new FileResultCallback<VideoFile>() {
                    @Override
                    public void onSuccess(List<VideoFile> result) {
                        getResultFiles().postValue(result);
                    }

                    @Override
                    public void onError(String error) {
                        getResultFiles().postValue(null);
                    }
                });

    }

    /**
     * 设置选择数据
     */
    public void setSelectedFiles(List<VideoFile> files) {
        // Uses postValue, so it can be called off the main thread.
        getSelectedFiles().postValue(files);
    }

    /**
     * The source filter's second entry: keeps the videos of thumbnail caches, as the photo screens
     * do, and passes them on as the selected files.
     */
    public void queryThumbnailFiles(List<VideoFile> files) {
        // Writes selectedFiles rather than resultFiles; onError posts null in the same way.
        FileRepository.getInstance().thumbnails(files, new ResultCallback<VideoFile>() {
            @Override
            public void onSuccess(List<VideoFile> list) {
                getSelectedFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getSelectedFiles().postValue(null);
            }
        });
    }

    /**
     * 过滤
     */
    public void filterFilesByRange(long startDate, long endDate, List<VideoFile> originList) {
        // Both bounds go to FileProcessor unchanged, and the result or null lands in resultFiles
        // like the other filters.
        FileProcessor
                .getInstance()
                .filterByDate(originList, startDate, endDate, new FileResultCallback<VideoFile>() {
                    @Override
                    public void onSuccess(List<VideoFile> result) {
                        getResultFiles().postValue(result);
                    }

                    @Override
                    public void onError(String error) {
                        getResultFiles().postValue(null);
                    }
                });
    }
}
