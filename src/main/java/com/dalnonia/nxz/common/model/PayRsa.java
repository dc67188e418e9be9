/*
 * Holds a payment body as a string together with its custom order id.
 */
package com.dalnonia.nxz.common.model;

public class PayRsa {
    public String body;
    public String custom_oid;

    public String getBody() {
        return body;
    }

    public String getCustomOid() {
        return custom_oid;
    }
}
