/*
 * Holds the LiveData channels used by the audio screens and connects them to the services that
 * scan, filter and recover AudioFile lists. Each channel is created lazily by its getter. Every
 * callback writes with postValue, so callbacks may arrive on any thread. startScan builds a new
 * scanner and keeps only the latest one in scanner, while recoverFiles turns RecoveryManager
 * callbacks into numbered RecoveryProgress states on operationState. onCleared cancels the current
 * scan and asks the recovery manager to cancel.
 */
package com.dalnonia.nxz.main.audio.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.search.model.AudioFile;

import java.util.List;

import unnamed.AppPaths;
import unnamed.FileActionCallback;
import unnamed.FileOperationManager;
import unnamed.FileScanner;
import unnamed.LogUtil;
import unnamed.RecoveryListener;
import unnamed.RecoveryManager;
import unnamed.RecoveryProgress;
import unnamed.ScanListener;
import unnamed.StorageUtils;

public class AudioVM extends AndroidViewModel {
    public static final String TAG = "AudioVM";

    /**
     * The LiveData fields stay null until first use, and code in this class always reaches them
     * through their getters.
     */
    public MutableLiveData<List<AudioFile>> sourceResults;
    public MutableLiveData<List<AudioFile>> timeResults;
    public MutableLiveData<List<AudioFile>> scanResults;
    public MutableLiveData<RecoveryProgress> operationState;
    public MutableLiveData<Integer> scanStatus;
    /**
     * Holds only the scanner from the latest startScan, and cancelScan and onCleared act on it.
     */
    public FileScanner scanner;

    public AudioVM(@NonNull Application application) {
        super(application);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Both scan progress and scan finish post whole lists here, so each value replaces the
     * previous list rather than adding to it.
     */
    public MutableLiveData<List<AudioFile>> getScanResults() {
        if (scanResults == null) {
            scanResults = new MutableLiveData<>();
        }
        return scanResults;
    }

    public MutableLiveData<List<AudioFile>> getSourceResults() {
        if (sourceResults == null) {
            sourceResults = new MutableLiveData<>();
        }
        return sourceResults;
    }

    /**
     * AudioPreviewActivity observes this channel and reacts to states 1, 2, 3, 4 and 6.
     */
    public MutableLiveData<RecoveryProgress> getOperationState() {
        if (operationState == null) {
            operationState = new MutableLiveData<>();
        }
        return operationState;
    }

    /**
     * Carries only the scan state codes, while the lists themselves go to scanResults.
     */
    public MutableLiveData<Integer> getScanStatus() {
        if (scanStatus == null) {
            scanStatus = new MutableLiveData<>();
        }
        return scanStatus;
    }

    public MutableLiveData<List<AudioFile>> getTimeResults() {
        if (timeResults == null) {
            timeResults = new MutableLiveData<>();
        }
        return timeResults;
    }

    /**
     * Does nothing before the first startScan. The field is not cleared, so a later call reaches
     * the same scanner again.
     */
    public void cancelScan() {
        if (scanner != null) {
            scanner.cancel();
        }
    }

    /**
     * The source filters and passAllSources all report into sourceResults. A failure posts null and
     * drops the message, so observers must handle null.
     */
    public void filterWeChatFiles(List<AudioFile> files) {
        FileOperationManager.getInstance().fromWeChat(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getSourceResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getSourceResults().postValue(null);
            }
        });
    }

    // Posted states: 1 started, 2 progress, 3 cancelled, 4 finished, 5 copying started, 6 storage limit reached
    public void recoverFiles(List<AudioFile> files) {
        // Every file is copied toward AppPaths.RECOVERY_PATH. Each callback builds a fresh
        // RecoveryProgress that sets only the fields its state uses, so an observer should read
        // only those fields.
        RecoveryManager.getInstance().recover(files, AppPaths.RECOVERY_PATH, new RecoveryListener() {
            @Override
            public void onProgress(int total, int current, String path, String source) {
                // Only state 2 carries total, finished count, path and source, and the activity
                // divides finished count by total to get a percentage.
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(2);
                progress.setTotal(total);
                progress.setFinishedCount(current);
                progress.setFilePath(path);
                progress.setSource(source);
                getOperationState().postValue(progress);
            }

            @Override
            public void onCancel() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(3);
                getOperationState().postValue(progress);
            }

            @Override
            public void onFinish(int count) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(4);
                // For state 4 the total field holds the count passed to onFinish.
                progress.setTotal(count);
                getOperationState().postValue(progress);
            }

            @Override
            public void onRecoveryStart() {
                RecoveryProgress progress = new RecoveryProgress();
                // Copying start posts 5 and scan start posts 1, and only 1 disables the activity's
                // button.
                progress.setState(5);
                getOperationState().postValue(progress);
            }

            @Override
            public void onScanStart() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(1);
                getOperationState().postValue(progress);
            }

            @Override
            public void onStorageOverflow(int maxCount) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(6);
                // maxCount is stored as the overflow index, and the activity adds 1 before showing
                // it.
                progress.setOverflowIndex(maxCount);
                getOperationState().postValue(progress);
            }
        });
    }

    @Override
    public void onCleared() {
        super.onCleared();

        // The recovery listener holds a reference to this ViewModel through getOperationState, so
        // the RecoveryManager singleton is asked to cancel as well as the scanner.
        if (scanner != null) {
            scanner.cancel();
        }
        RecoveryManager.getInstance().cancel();
    }

    /**
     * The time filters and passAllTimes all share timeResults, so an observer cannot tell which
     * filter produced a value. A failure posts null.
     */
    public void filter7To30DaysAgo(List<AudioFile> files) {
        // FileOperationManager decides the 7-to-30-day window, and this method only routes its
        // result or null into timeResults.
        FileOperationManager.getInstance().sevenToThirtyDays(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getTimeResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getTimeResults().postValue(null);
            }
        });
    }

    public void filterLast7Days(List<AudioFile> files) {
        FileOperationManager.getInstance().lastSevenDays(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getTimeResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getTimeResults().postValue(null);
            }
        });
    }

    // Posted scan states: 1 started, 2 progress, 4 finished, 5 failed
    public void startScan(int scanMode) {
        FileScanner audioScanner = new FileScanner();
        audioScanner.setFileType(3);
        audioScanner.setScanListener(new ScanListener<AudioFile>() {
            @Override
            public void onFinish(List<AudioFile> files) {
                LogUtil.debug(TAG, "scan finish:" + files.size());
                // onFinish and onProgress both post the full list, so observers tell a final list
                // from a partial one by scanStatus: 4 versus 2.
                getScanStatus().postValue(4);
                getScanResults().postValue(files);
            }

            @Override
            public void onProgress(List<AudioFile> files) {
                LogUtil.debug(TAG, "scan progress:" + files.size());
                getScanStatus().postValue(2);
                getScanResults().postValue(files);
            }

            @Override
            public void onStart() {
                LogUtil.debug(TAG, "scan start");
                getScanStatus().postValue(1);
            }

            @Override
            public void onFail() {
                LogUtil.debug(TAG, "scan fail");
                // A failed scan posts no list, so scanResults keeps whatever it last held.
                getScanStatus().postValue(5);
            }
        });
        // An earlier scan still running is cancelled before the field is replaced, since
        // cancelScan and onCleared reach only the most recent scanner.
        cancelScan();
        scanner = audioScanner;
        // 1: WeChat's folders, 2: QQ's folders, otherwise the device's storage
        if (scanMode == 1) {
            scanner.useWeChatPaths();
        } else if (scanMode == 2) {
            scanner.useQQPaths();
        } else {
            // Any other mode, such as 0, scans the path StorageUtils returns for the application
            // context.
            scanner.setScanPath(StorageUtils.getStoragePath(getApplication().getApplicationContext()));
        }
        scanner.start();
    }

    /**
     * Posts the given list straight to timeResults without touching any file.
     */
    public void passAllTimes(List<AudioFile> files) {
        getTimeResults().postValue(files);
    }

    public void filterOver30DaysAgo(List<AudioFile> files) {
        FileOperationManager.getInstance().overThirtyDays(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getTimeResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getTimeResults().postValue(null);
            }
        });
    }

    /**
     * Works like filterWeChatFiles but goes through fromQQ, and its result also lands in
     * sourceResults.
     */
    public void filterQQFiles(List<AudioFile> files) {
        FileOperationManager.getInstance().fromQQ(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getSourceResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getSourceResults().postValue(null);
            }
        });
    }

    /**
     * The recordings filter shares sourceResults with the app filters.
     */
    public void filterRecordings(List<AudioFile> files) {
        FileOperationManager.getInstance().recordings(files, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getSourceResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getSourceResults().postValue(null);
            }
        });
    }

    /**
     * Posts the list straight to sourceResults without any file operation.
     */
    public void passAllSources(List<AudioFile> files) {
        getSourceResults().postValue(files);
    }

    /**
     * Unlike the named time filters, this one takes explicit bounds, passed on as files, start and
     * end. Its result also lands in timeResults, so observers cannot tell it apart from the other
     * time filters.
     */
    public void filterFiles(long startTime, long endTime, List<AudioFile> files) {
        FileOperationManager.getInstance().filterFiles(files, startTime, endTime, new FileActionCallback<AudioFile>() {
            @Override
            public void onSuccess(List<AudioFile> r) {
                getTimeResults().postValue(r);
            }

            @Override
            public void onFailure(String msg) {
                getTimeResults().postValue(null);
            }
        });
    }
}
