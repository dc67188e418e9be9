/*
 * Holds a user's session data together with VIP grants and linked third-party accounts, and
 * answers questions about them. VIP checks compare expiry times with login_time, not with the
 * current clock.
 */
package com.dalnonia.nxz.common.model;

import java.util.List;

public class NxzUser {

    public String phone;

    public String token;

    public String device_id;

    public long login_time;

    public String uid;

    public List<NxzUser.UserVip> vips;

    public List<NxzUser.ThirdInfo> third_user_info;

    public String getDeviceId() {
        return device_id;
    }

    public long getLoginTime() {
        return login_time;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the first linked account whose platform is "1", or null when none matches or the
     * list is null or empty.
     */
    public ThirdInfo findThirdPartyInfo() {
        if (third_user_info == null || third_user_info.isEmpty()) {
            return null;
        }
        for (NxzUser.ThirdInfo thirdInfo : third_user_info) {
            if (thirdInfo.platform != null && thirdInfo.platform.equals("1")) {
                return thirdInfo;
            }
        }
        return null;
    }

    public void setThirdUserInfo(List<ThirdInfo> thirdUserInfo) {
        this.third_user_info = thirdUserInfo;
    }


    /**
     * A func 5 grant counts for every func. With login_time 1000 and grants func 2 expiring at 900
     * and func 5 expiring at 1200, hasVip(3) is true. With only func 3 expiring at 1000 it is also
     * true, since the comparison is inclusive.
     */
    public boolean hasVip(int func) {
        if (vips == null || vips.isEmpty()) {
            return false;
        }
        boolean vip = false;
        boolean isSetOk = false;
        for (UserVip userVip : vips) {
            if (userVip.getFunc() == 5 && userVip.getExpireTime() >= login_time) {
                vip = true;
            } else if (userVip.getFunc() == func && userVip.getExpireTime() >= login_time) {
                isSetOk = true;
            }
        }
        return vip ? true : isSetOk;
    }

    /**
     * Returns the expiry of the first grant for exactly this func, whether or not it has passed. A
     * func 5 grant is not consulted, and 0 means no grant was found.
     */
    public long getVipExpireTime(int func) {
        if (vips == null || vips.isEmpty()) {
            return 0;
        }

        for (UserVip userVip : vips) {
            if (userVip.getFunc() == func) {
                return userVip.getExpireTime();
            }
        }
        return 0;
    }


    public static class UserVip {
        public int func;
        public long expire_time;

        public long getExpireTime() {
            return expire_time;
        }

        public int getFunc() {
            return func;
        }
    }

    public static class ThirdInfo {
        public String username;
        public String openid;
        public String platform;
        public String head_img_url;

        public String getHeadImgUrl() {
            return head_img_url;
        }

        public String getUsername() {
            return username;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }
}
