package unnamed;

import android.net.Uri;

import com.dalnonia.nxz.bill.model.BillModel;

import java.util.List;

/**
 * The signed-in user's orders, over ApiClient's transport.
 */
public final class BillApi {
    private BillApi() {
    }

    /**
     * All orders when customOid is null, otherwise the one with that custom_oid.
     */
    public static void requestBills(String customOid, RequestCallback<List<BillModel.Bill>> callback) {
        String path = "api/v1/order/list";
        if (customOid != null) {
            path += "?custom_oid=" + Uri.encode(customOid);
        }
        ApiClient.send("GET", path, null, true, ApiClient.reply(callback));
    }
}
