/*
 * Carries a single token string and nothing else.
 */
package com.dalnonia.nxz.common.model;

public class Token {

    public String token;

}
