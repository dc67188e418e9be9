/*
 * Holds the photo screen's scan, recovery, filter and selection results as LiveData that the UI
 * observes. startScan runs a FileScanner, and when the scan starts it queues loadThumbsTask on
 * TaskExecutor. When the scan finishes, its callback waits for that task's thumbFiles and merges
 * them into the scan result before posting it. recoverFiles, the filter methods and
 * queryThumbnailFiles pass the current list to the ThumbnailGenerator or FileRepository singletons
 * and post what each callback reports. onCleared sets cleared and cancels the scanner, the
 * generator and the pending thumbnail task, which also frees a finish callback that is still
 * waiting.
 */
package com.dalnonia.nxz.main.photo.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.search.model.PhotoFile;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPaths;
import unnamed.FileRepository;
import unnamed.FileScanner;
import unnamed.LogUtil;
import unnamed.PrivacyManager;
import unnamed.RecoveryProgress;
import unnamed.ResultCallback;
import unnamed.ScanListener;
import unnamed.StorageUtils;
import unnamed.TaskExecutor;
import unnamed.ThumbnailCallback;
import unnamed.ThumbnailGenerator;

public class PhotoVM extends AndroidViewModel {
    public static final String TAG = "PhotoVM";
    /**
     * The scanner from the latest startScan call; null until the first scan, and replaced rather
     * than reused by each later call.
     */
    public FileScanner scanner;
    /**
     * Written by loadThumbsTask on the executor thread and polled by onFinish on the scanner's
     * thread; volatile so the poll sees the write. It stays null until the task has run.
     */
    public volatile List<PhotoFile> thumbFiles;
    /**
     * Scan phase posted by the scan callbacks: 1 started, 2 progress, 4 finished, 5 failed.
     */
    public MutableLiveData<Integer> scanState;
    public MutableLiveData<List<PhotoFile>> scanFiles;
    public MutableLiveData<RecoveryProgress> progressState;
    public MutableLiveData<List<PhotoFile>> filterFiles;
    public MutableLiveData<List<PhotoFile>> operationFiles;
    /**
     * Set by onCleared and read from another thread by the waiting loop in onFinish, hence
     * volatile.
     */
    public volatile boolean cleared = false;

    public PhotoVM(@NonNull Application application) {
        super(application);
    }

    /**
     * Each LiveData getter creates its instance on the first call, so observers and the posting
     * callbacks share that one object from then on.
     */
    public MutableLiveData<Integer> getScanState() {
        if (scanState == null) {
            scanState = new MutableLiveData<>();
        }
        return scanState;
    }

    public MutableLiveData<RecoveryProgress> getProgressState() {
        if (progressState == null) {
            progressState = new MutableLiveData<>();
        }
        return progressState;
    }

    public MutableLiveData<List<PhotoFile>> getFilterFiles() {
        if (filterFiles == null) {
            filterFiles = new MutableLiveData<>();
        }
        return filterFiles;
    }

    public MutableLiveData<List<PhotoFile>> getOperationFiles() {
        if (operationFiles == null) {
            operationFiles = new MutableLiveData<>();
        }
        return operationFiles;
    }

    public MutableLiveData<List<PhotoFile>> getScanFiles() {
        if (scanFiles == null) {
            scanFiles = new MutableLiveData<>();
        }
        return scanFiles;
    }

    /**
     * Does nothing if no scan has been started; the field keeps the cancelled scanner until the
     * next startScan replaces it.
     */
    public void cancelScan() {
        if (scanner != null) {
            scanner.cancel();
        }
    }

    /**
     * @param scanType 扫描类型
     */
    public void startScan(int scanType) {
        // Each call cancels the scanner still running before replacing it.
        if (scanner != null) {
            scanner.cancel();
        }
        scanner = new FileScanner();
        scanner.setFileType(1);
        scanner.setScanListener(new ScanListener<PhotoFile>() {

            @Override
            public void onStart() {
                LogUtil.debug(TAG, "scan start");
                getScanState().postValue(1);
                //先清除后加载，保证只执行一次
                TaskExecutor.getInstance().remove(loadThumbsTask);
                TaskExecutor.getInstance().post(loadThumbsTask);

            }

            @Override
            public void onProgress(List<PhotoFile> currentList) {
                LogUtil.debug(TAG, "scan progress:" + currentList.size());
                getScanState().postValue(2);
                // Each progress event posts the scanner's list as it is; if several arrive before
                // the main thread runs, LiveData delivers only the latest.
                getScanFiles().postValue(currentList);
            }

            @Override
            public void onFail() {
                LogUtil.debug(TAG, "scan fail");
                getScanState().postValue(5);
            }


            @Override
            public void onFinish(List<PhotoFile> totalList) {
                //等待缩略图任务加载完成
                while (thumbFiles == null && !cleared) {
                    try {
                        // Polls every 300 ms; an interrupt is printed and the loop goes on, so it
                        // ends only when thumbFiles is set or cleared becomes true.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //把扫描结果中没有的缩略图文件合并进来
                if (thumbFiles != null) {
                    // Adds each cached photo whose path matches no entry of totalList, comparing
                    // path by path. Example: thumbFiles a, b and totalList a, c give a, c, b.
                    // Because totalList grows inside the loop, a path repeated in thumbFiles is
                    // added only once.
                    for (PhotoFile file1 : thumbFiles) {
                        boolean exist = false;
                        for (PhotoFile file2 : totalList) {
                            if (file2.getPath().equals(file1.getPath())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            totalList.add(file1);
                        }
                    }
                }
                // If cleared ended the wait before the task ran, thumbFiles is still null and
                // totalList is posted without the merge.
                LogUtil.debug(TAG, "scan finish:" + totalList.size());
                getScanState().postValue(4);
                getScanFiles().postValue(totalList);
            }
        });
        // scanType 1 scans WeChat's folders, 2 QQ's, and any other value the whole storage.
        if (scanType == 1) {
            scanner.useWeChatPaths();
        } else if (scanType == 2) {
            scanner.useQQPaths();
        } else {
            scanner.setScanPath(StorageUtils.getStoragePath(getApplication().getApplicationContext()));
        }

        // Called last, after the listener and the paths are set, since starting begins the scan
        // that uses them.
        scanner.start();
    }


    /**
     * 恢复指定的文件
     */
    public void recoverFiles(List<PhotoFile> photos) {
        // Each event posts a new RecoveryProgress, so an observer never sees an earlier value
        // change. States: 1 start, 6 storage full with index, 2 progress, 4 complete (or fail with
        // count), 3 cancel.
        ThumbnailGenerator.getInstance().recover(photos, AppPaths.RECOVERY_PATH, new ThumbnailCallback() {
            @Override
            public void onStart() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(1);
                getProgressState().postValue(progress);
            }

            @Override
            public void onStorageOverflow(int currentCount) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(6);
                // The count reached when storage ran out is passed on as the overflow index.
                progress.setOverflowIndex(currentCount);
                getProgressState().postValue(progress);
            }

            @Override
            public void onProgress(int currentCount, int total, String originPath, String thumbPath) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(2);
                progress.setFinishedCount(currentCount);
                progress.setTotal(total);
                // The original path goes into filePath and the thumbnail path into fileName, which
                // is where observers must read them.
                progress.setFilePath(originPath);
                progress.setFileName(thumbPath);
                getProgressState().postValue(progress);
            }

            @Override
            public void onComplete() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(4);
                getProgressState().postValue(progress);
            }

            @Override
            public void onFail(int total) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(4);
                progress.setFinishedCount(total);
                getProgressState().postValue(progress);
            }

            @Override
            public void onCancel() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(3);
                getProgressState().postValue(progress);
            }
        });
    }


    /**
     * Posts FileRepository's thumbnails result for the given list to operationFiles; on error the
     * message is dropped and null is posted, so observers must handle null.
     */
    public void queryThumbnailFiles(List<PhotoFile> currentList) {
        FileRepository.getInstance().thumbnails(currentList, new ResultCallback<PhotoFile>() {
            @Override
            public void onSuccess(List<PhotoFile> list) {
                getOperationFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getOperationFiles().postValue(null);
            }
        });
    }

    /**
     * Posts the given list unchanged, without going through FileRepository.
     */
    public void setOperationFiles(List<PhotoFile> photoFiles) {
        getOperationFiles().postValue(photoFiles);
    }

    /**
     * 最近7天
     */
    public void filterLast7Days(List<PhotoFile> currentList) {

        FileRepository.getInstance().lastSevenDays(currentList, new ResultCallback<PhotoFile>() {
            @Override
            public void onSuccess(List<PhotoFile> list) {
                // All the time filters post into the same filterFiles,
                // and the latest posted result replaces the earlier one; null means the query
                // failed.
                getFilterFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getFilterFiles().postValue(null);
            }
        });
    }

    /**
     * 7到30天前
     */
    public void filter7To30DaysAgo(List<PhotoFile> currentList) {
        // Same pattern as filterLast7Days, using the repository's seven-to-thirty-day query.
        FileRepository.getInstance().sevenToThirtyDays(currentList, new ResultCallback<PhotoFile>() {
            @Override
            public void onSuccess(List<PhotoFile> list) {
                getFilterFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getFilterFiles().postValue(null);
            }
        });
    }

    /**
     * 单纯地设置全部
     */
    public void setFilterFiles(List<PhotoFile> allFiles) {
        // Posts the given list as the filter result without any query.
        getFilterFiles().postValue(allFiles);
    }

    /**
     * start and end go to FileRepository.range unchanged; their unit and whether the bounds are
     * inclusive are decided there.
     */
    public void loadFilesInRange(long start, long end, List<PhotoFile> currentList) {
        FileRepository.getInstance().range(currentList, start, end, new ResultCallback<PhotoFile>() {
            @Override
            public void onSuccess(List<PhotoFile> list) {
                getFilterFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getFilterFiles().postValue(null);
            }
        });
    }

    /**
     * Same pattern as the other time filters, using the over-thirty-days query.
     */
    public void filterOver30DaysAgo(List<PhotoFile> currentList) {
        FileRepository.getInstance().overThirtyDays(currentList, new ResultCallback<PhotoFile>() {
            @Override
            public void onSuccess(List<PhotoFile> list) {
                getFilterFiles().postValue(list);
            }

            @Override
            public void onError(String message) {
                getFilterFiles().postValue(null);
            }
        });
    }


    @Override
    public void onCleared() {
        super.onCleared();
        // Set before the cancels so that a scan thread waiting in onFinish stops polling at its
        // next check.
        cleared = true;
        if (scanner != null) {
            scanner.cancel();
        }

        // Stops a recovery that recoverFiles started on the shared generator.
        ThumbnailGenerator.getInstance().cancel();
        // Drops the thumbnail task if it is still queued.
        TaskExecutor.getInstance().remove(loadThumbsTask);
    }

    /**
     * 获取缩略图任务
     */
    public Runnable loadThumbsTask = new Runnable() {
        @Override
        public void run() {
            // Reads the stored paths and then their photos from PrivacyManager's file store; the
            // result, even an empty one, ends the wait in onFinish.
            try {
                String[] paths = PrivacyManager.getInstance().getFileStore().loadFilePaths();
                thumbFiles = PrivacyManager.getInstance().getFileStore().loadPhotos(paths);
            } catch (Throwable e) {
                // An empty result lets the waiting onFinish go on without the thumbnail cache.
                thumbFiles = new ArrayList<>();
            }
        }
    };
}
