/*
 * Holds a WeChat payment order: the custom order id plus a Body of payment parameters. Body is
 * filled from JSON and can also travel inside a Parcel, as BillModel.Bill does with it.
 */
package com.dalnonia.nxz.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PayRsaWechat {
    public Body body;

    public Body getBody() {
        return body;
    }

    public String getCustomOid() {
        return custom_oid;
    }

    public String custom_oid;

    public static class Body implements Parcelable {
        public String appid;
        public String noncestr;

        /**
         * Gson maps the JSON key package to this field, since package is a reserved word and
         * cannot be a Java field name.
         */
        @SerializedName("package")
        public String packageSign;

        public String partnerid;
        public String prepayid;
        public String sign;
        public String timestamp;

        public String getAppid() {
            return appid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getPackageSign() {
            return packageSign;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getSign() {
            return sign;
        }

        public String getTimestamp() {
            return timestamp;
        }

@Override public int describeContents() {
            return 0;
}

/**
 * Writes prepayid before partnerid, unlike the field order. The Parcel constructor reads in this
 * same order, so both must change together.
 */
@Override public void writeToParcel(Parcel dest,int flags){
        dest.writeString(appid);
        dest.writeString(noncestr);
        dest.writeString(packageSign);
        dest.writeString(prepayid);
        dest.writeString(partnerid);
        dest.writeString(timestamp);
        dest.writeString(sign);
        }

/**
 * Each read here must line up with a write in writeToParcel; a mismatch shifts every later string.
 */
public Body(Parcel in){
        appid=in.readString();
        noncestr=in.readString();
        packageSign=in.readString();
        prepayid=in.readString();
        partnerid=in.readString();
        timestamp=in.readString();
        sign=in.readString();
        }

public Body(){
        }

/**
 * Parcel.readParcelable uses this to rebuild a Body, for example inside BillModel.Bill.
 */
public static final Creator<Body> CREATOR=new Creator<Body>(){
        @Override
        public Body createFromParcel(Parcel in){
        return new Body(in);
        }

        @Override
        public Body[]newArray(int size){
        return new Body[size];
        }
        };
        }
}
