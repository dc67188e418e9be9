/*
 * Describes a list of bill orders and the fields of each order, including an Alipay body string
 * and a WeChat pay body. BillModel only wraps the list under order. Each Bill can travel between
 * Android components as a Parcelable: its Parcel constructor reads the fields back in exactly the
 * order writeToParcel writes them.
 */
package com.dalnonia.nxz.bill.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnonia.nxz.common.model.PayRsaWechat;

import java.util.List;

public class BillModel {
    public List<Bill> order;

    public List<Bill> getOrder() {
        return order;
    }

    /**
     * Bill keeps public fields that BillVM fills from JSON, plus getters for readers; create_time
     * is carried through parcels but has no getter.
     */
    public static class Bill implements Parcelable {

        public long create_time;
        public String goods_id;
        public String goods_name;
        public String amount;
        public int status;
        public long action_time;
        public String custom_oid;

        public int payment_type;

        public String getAlipayBody() {
            return alipay_body;
        }

        public String alipay_body;

        public PayRsaWechat.Body wxpay_body;

        /**
         * Reads in the sequence writeToParcel uses (custom_oid, goods_name, amount, status,
         * action_time, goods_id, wxpay_body, alipay_body, payment_type, create_time), not the
         * declaration order. A new field must go at the same spot in both methods, or every later
         * value is read from the wrong position.
         */
        public Bill(Parcel in) {
            custom_oid = in.readString();
            goods_name = in.readString();
            amount = in.readString();
            status = in.readInt();
            action_time = in.readLong();
            goods_id = in.readString();
            // The nested Body is read with its own class loader so its CREATOR can be found.
            wxpay_body = in.readParcelable(PayRsaWechat.Body.class.getClassLoader());
            alipay_body = in.readString();
            payment_type = in.readInt();
            create_time = in.readLong();
        }

        public int getPaymentType() {
            return payment_type;
        }

        public PayRsaWechat.Body getWxpayBody() {
            return wxpay_body;
        }

        public Bill() {
        }

        public String getGoodsId() {
            return goods_id;
        }

        public String getGoodsName() {
            return goods_name;
        }

        public long getActionTime() {
            return action_time;
        }

        public String getAmount() {
            return amount;
        }

        public String getCustomOid() {
            return custom_oid;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(custom_oid);
            dest.writeString(goods_name);
            dest.writeString(amount);
            dest.writeInt(status);
            dest.writeLong(action_time);
            dest.writeString(goods_id);
            // Writes the WeChat body as a nested Parcelable through its own writeToParcel.
            dest.writeParcelable(wxpay_body, flags);
            dest.writeString(alipay_body);
            dest.writeInt(payment_type);
            dest.writeLong(create_time);
        }

        /**
         * Used by Android to rebuild Bill objects and Bill arrays from a Parcel.
         */
        public static final Creator<Bill> CREATOR = new Creator<Bill>() {
            @Override
            public Bill createFromParcel(Parcel in) {
                return new Bill(in);
            }

            @Override
            public Bill[] newArray(int size) {
                return new Bill[size];
            }
        };
    }
}
