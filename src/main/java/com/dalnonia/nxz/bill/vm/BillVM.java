/*
 * Fetches bill orders and exposes them as LiveData for the UI. A request goes through BillApi, and
 * the callback's parse turns the raw JSON string into the order list of a BaseResult<BillModel>.
 * onSuccess sorts that list and posts it, and onFailure posts null. The LiveData is created lazily
 * by getBills, which the callbacks also use, so the holder exists even if no observer fetched it
 * first.
 */
package com.dalnonia.nxz.bill.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalnonia.nxz.bill.model.BillModel;
import com.dalnonia.nxz.common.network.BaseResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.BillApi;
import com.google.gson.reflect.TypeToken;
import unnamed.JsonUtils;
import unnamed.RequestCallback;

public class BillVM extends AndroidViewModel {
    public MutableLiveData<List<BillModel.Bill>> bills;

    public BillVM(@NonNull Application application) {
        super(application);
    }

    public void loadBills() {
        requestBills(null);
    }

    public MutableLiveData<List<BillModel.Bill>> getBills() {
        if (bills == null) {
            bills = new MutableLiveData<>();
        }
        return bills;
    }

    /**
     * customOid is passed straight to BillApi. loadBills sends null.
     */
    public void requestBills(String customOid) {
        BillApi.requestBills(customOid, new RequestCallback<List<BillModel.Bill>>() {
            @Override
            public List<BillModel.Bill> parse(String result) {
                // A null result, a null parsed response or a response without data all yield null
                // instead of a list.
                if (result != null) {
                    BaseResult<BillModel> response = JsonUtils.fromJson(result, new TypeToken<BaseResult<BillModel>>() {
                    }.getType());
                    if (response != null && response.getData() != null) {
                        BillModel billModel = response.getData();
                        return billModel.getOrder();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(List<BillModel.Bill> response) {
                // The list is sorted in place before posting, so observers get it already ordered;
                // a null list passes through unchanged.
                sortBills(response);
                // postValue can be called from any thread. If several values are posted before the
                // main thread runs, observers receive only the last.
                getBills().postValue(response);
            }

            @Override
            public void onFailure(String code, String msg) {
                // Failure posts null, so observers must treat null as no bills; code and msg are
                // not passed on.
                getBills().postValue(null);
            }


        });

    }

    /**
     * Sorts the given list in place. A null or empty list is left untouched, so Collections.sort
     * never gets a null.
     */
    public final void sortBills(List<BillModel.Bill> response) {
        if (response != null && !response.isEmpty()) {
            Collections.sort(response, new Comparator<BillModel.Bill>() {
                @Override
                public int compare(BillModel.Bill o1, BillModel.Bill o2) {
                    // Lower status (unpaid) first; within one status the latest action first.
                    if (o1.getStatus() != o2.getStatus()) {
                        // Comparing with < instead of subtracting avoids overflow. For statuses 0
                        // and 2 the result is -1, so the status 0 bill goes first.
                        return o1.getStatus() < o2.getStatus() ? -1 : 1;
                    }
                    // Arguments are swapped to sort action times descending: with o1 at 100 and o2
                    // at 200, Long.compare(200, 100) is positive, so o2 comes first.
                    return Long.compare(o2.getActionTime(), o1.getActionTime());
                }
            });
        }
    }
}
