/*
 * Holds a document screen's work: it runs a file scan that replaces any earlier one, runs a file
 * task over chosen documents into AppPaths.RECOVERY_PATH, and passes lists through FileListHelper
 * filters. Every result goes out through LiveData created on first use. Scan output goes to
 * scanState and scanResults, and task events go to taskStatus. Filter output goes to sourceResults
 * for origin filters, typeResults for type filters and timeResults for age filters, and the pass
 * methods post a list unfiltered to the same channels. All updates use postValue, so callbacks may
 * arrive on any thread, and onCleared cancels both the scanner and the task manager.
 */
package com.dalnonia.nxz.main.doc.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.search.model.DocFile;

import java.util.List;

import unnamed.AppPaths;
import unnamed.FileListHelper;
import unnamed.FileScanner;
import unnamed.FileTaskListener;
import unnamed.FileTaskManager;
import unnamed.LogUtil;
import unnamed.RecoveryProgress;
import unnamed.ResultCallback;
import unnamed.ScanListener;
import unnamed.StorageUtils;

public class DocVM extends AndroidViewModel {
    public static final String TAG = DocVM.class.getSimpleName();

    /**
     * These stay null until their getter runs. Use the getters, which create each one once and
     * return the same instance afterwards, so observers can subscribe before any result exists.
     */
    public MutableLiveData<List<DocFile>> scanResults;
    public MutableLiveData<List<DocFile>> typeResults;
    public MutableLiveData<List<DocFile>> timeResults;
    public MutableLiveData<List<DocFile>> sourceResults;
    public MutableLiveData<RecoveryProgress> taskStatus;
    public MutableLiveData<Integer> scanState;
    /**
     * Scanner from the latest startScan, kept so it can be cancelled; it is not cleared after it
     * finishes or is cancelled.
     */
    public FileScanner docScanner;

    public DocVM(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<List<DocFile>> getScanResults() {
        if (scanResults == null) {
            scanResults = new MutableLiveData<>();
        }
        return scanResults;
    }

    public MutableLiveData<List<DocFile>> getSourceResults() {
        if (sourceResults == null) {
            sourceResults = new MutableLiveData<>();
        }
        return sourceResults;
    }

    public MutableLiveData<RecoveryProgress> getTaskStatus() {
        if (taskStatus == null) {
            taskStatus = new MutableLiveData<>();
        }
        return taskStatus;
    }

    public MutableLiveData<Integer> getScanState() {
        if (scanState == null) {
            scanState = new MutableLiveData<>();
        }
        return scanState;
    }

    public MutableLiveData<List<DocFile>> getTypeResults() {
        if (typeResults == null) {
            typeResults = new MutableLiveData<>();
        }
        return typeResults;
    }


    public MutableLiveData<List<DocFile>> getTimeResults() {
        if (timeResults == null) {
            timeResults = new MutableLiveData<>();
        }
        return timeResults;
    }

    /**
     * scanMode picks the search roots: 1 WeChat's folders, 2 QQ's, and
     * anything else the whole storage. The scanned type is fixed at 4. scanState goes 1 on
     * start, 2 on progress, 4 on finish and 5 on failure.
     */
    public void startScan(int scanMode) {
        // A fresh scanner per call, so no listener or path setting carries over between scans.
        FileScanner scanner = new FileScanner();
        scanner.setFileType(4);
        scanner.setScanListener(new ScanListener<DocFile>() {
            @Override
            public void onStart() {
                LogUtil.debug(TAG, "scan start");
                getScanState().postValue(1);
            }

            @Override
            public void onProgress(List<DocFile> docs) {
                LogUtil.debug(TAG, "scan progress:" + docs.size());
                // postValue keeps only the latest value until the main thread runs, so fast
                // batches can merge and observers may see just the newest list rather than every
                // step.
                getScanState().postValue(2);
                getScanResults().postValue(docs);
            }

            @Override
            public void onFinish(List<DocFile> docs) {
                LogUtil.debug(TAG, "scan finish:" + docs.size());
                getScanState().postValue(4);
                // The final list replaces any progress list in scanResults.
                getScanResults().postValue(docs);
            }

            @Override
            public void onFail() {
                LogUtil.debug(TAG, "scan fail");
                // On failure no list is posted, so scanResults keeps whatever the last progress
                // call posted.
                getScanState().postValue(5);
            }
        });
        // An earlier scan still running is cancelled first; the new one is kept so cancelScan and
        // onCleared can stop it.
        cancelScan();
        docScanner = scanner;
        if (scanMode == 1) {
            docScanner.useWeChatPaths();
        } else if (scanMode == 2) {
            docScanner.useQQPaths();
        } else {
            docScanner.setScanPath(StorageUtils.getStoragePath(getApplication().getApplicationContext()));
        }

        docScanner.start();
    }

    /**
     * Does nothing before the first scan; a scanner that has already finished or been cancelled is
     * still held and gets cancel again.
     */
    public void cancelScan() {
        if (docScanner != null) {
            docScanner.cancel();
        }
    }

    /**
     * Posts to sourceResults, not scanResults.
     */
    public void passAllSources(List<DocFile> docs) {
        getSourceResults().postValue(docs);
    }

    /**
     * Hands source to the shared FileTaskManager with AppPaths.RECOVERY_PATH as the target, and
     * turns each of its callbacks into a RecoveryProgress on taskStatus.
     */
    public void compressDocs(List<DocFile> source) {
        // taskStatus states are 1 start, 2 progress with counts and current file (0 done once the
        // total is known), 4 finished, 3 cancelled and 6 storage full at an index. Each event
        // builds a new RecoveryProgress, so a later event never alters one still waiting for
        // delivery.
        FileTaskManager.getInstance().execute(source, AppPaths.RECOVERY_PATH, new FileTaskListener() {
            @Override
            public void onStart() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(1);
                // Only the state is set, so the count and file fields keep their RecoveryProgress
                // defaults.
                getTaskStatus().postValue(progress);
            }

            @Override
            public void onProgress(int totalItems, int finishItems, String fileName, String filePath) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(2);
                progress.setTotal(totalItems);
                progress.setFinishedCount(finishItems);
                progress.setFileName(fileName);
                progress.setFilePath(filePath);
                getTaskStatus().postValue(progress);
            }

            @Override
            public void onFinish() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(4);
                getTaskStatus().postValue(progress);
            }

            @Override
            public void onTotal(int size) {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(2);
                progress.setTotal(size);
                getTaskStatus().postValue(progress);
            }

            @Override
            public void onCancel() {
                RecoveryProgress progress = new RecoveryProgress();
                progress.setState(3);
                getTaskStatus().postValue(progress);
            }

            @Override
            public void onStorageOverflow(int index) {
                RecoveryProgress recoveryProgress = new RecoveryProgress();
                recoveryProgress.setState(6);
                recoveryProgress.setOverflowIndex(index);
                getTaskStatus().postValue(recoveryProgress);
            }
        });
    }

    @Override
    public void onCleared() {
        // Cancelling here ties the scan and the file task to this model's lifetime. The manager is
        // reached through getInstance and its cancel takes no task argument.
        super.onCleared();
        if (docScanner != null) {
            docScanner.cancel();
        }
        FileTaskManager.getInstance().cancel();
    }

    /**
     * Posts the list as given to timeResults.
     */
    public void passAllTimes(List<DocFile> docFiles) {
        getTimeResults().postValue(docFiles);
    }

    /**
     * The result goes to sourceResults. Errors post null, as in every
     * FileListHelper call below.
     */
    public void filterPhoneDocs(List<DocFile> source) {
        // Observers of sourceResults must handle null, which marks a failed filter apart from an
        // empty result.
        FileListHelper.getInstance().fromPhone(source,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getSourceResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getSourceResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to sourceResults.
     */
    public void filterQQDocs(List<DocFile> source) {
        FileListHelper.getInstance().fromQQ(source,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        // Posts to the same sourceResults as the other origin filters, so when two
                        // run at once, observers keep whichever value was posted last.
                        getSourceResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getSourceResults().postValue(null);
                    }
                });
    }

    /**
     * Posts to typeResults.
     */
    public void passAllTypes(List<DocFile> docFiles) {
        getTypeResults().postValue(docFiles);
    }

    /**
     * The result goes to typeResults.
     */
    public void filterOtherTypes(List<DocFile> source) {
        // typeResults is shared with filterDocsByType and passAllTypes; the last post wins.
        FileListHelper.getInstance().ofOtherType(source,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getTypeResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getTypeResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to timeResults.
     */
    public void filterOver30DaysAgo(List<DocFile> docFiles) {
        // The three age filters and filterDocsByTime all feed timeResults, so a later age result
        // replaces an earlier one.
        FileListHelper.getInstance().overThirtyDays(docFiles, new ResultCallback<DocFile>() {
            @Override
            public void onSuccess(List<DocFile> docFiles) {
                getTimeResults().postValue(docFiles);
            }

            @Override
            public void onError(String message) {
                getTimeResults().postValue(null);
            }
        });
    }

    /**
     * The result goes to typeResults.
     */
    public void filterDocsByType(List<DocFile> source, String type) {
        // type is passed to FileListHelper unchanged; the values it accepts are decided there.
        FileListHelper.getInstance().ofType(source,
                type,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getTypeResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getTypeResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to timeResults.
     */
    public void filter7To30DaysAgo(List<DocFile> docFiles) {
        FileListHelper.getInstance().sevenToThirtyDays(docFiles,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getTimeResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getTimeResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to timeResults.
     */
    public void filterLast7Days(List<DocFile> docFiles) {
        FileListHelper.getInstance().lastSevenDays(docFiles,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getTimeResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getTimeResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to sourceResults.
     */
    public void filterWeiboDocs(List<DocFile> docFiles) {
        // An error posts null to sourceResults, replacing any list an earlier origin filter put
        // there.
        FileListHelper.getInstance().fromWeibo(docFiles,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getSourceResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getSourceResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to sourceResults.
     */
    public void filterWeChatDocs(List<DocFile> docFiles) {
        FileListHelper.getInstance().fromWeChat(docFiles,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getSourceResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getSourceResults().postValue(null);
                    }
                });
    }

    /**
     * The result goes to timeResults. startTime and endTime are passed through unchanged.
     */
    public void filterDocsByTime(long startTime, long endTime, List<DocFile> source) {
        // Results here share timeResults with the age filters and passAllTimes.
        FileListHelper.getInstance().filterByDate(source,
                startTime, endTime,
                new ResultCallback<DocFile>() {
                    @Override
                    public void onSuccess(List<DocFile> docFiles) {
                        getTimeResults().postValue(docFiles);
                    }

                    @Override
                    public void onError(String message) {
                        getTimeResults().postValue(null);
                    }
                });
    }

}
