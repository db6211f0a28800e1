/*
 * Carries one STS answer as values fixed at construction: whether the auth check passed, a
 * temporary key pair with its token, and when they expire. Getters read them back, and nothing
 * changes them afterwards.
 */
package com.ksyun.ranger.security.sts;

/**
 * Temporary credentials from the STS service. expiredDate is in epoch milliseconds.
 */
public class GetSTSResponse {
    private boolean checkAuthPass;
    private String tempAK;
    private String tempSK;
    private String tempToken;
    /**
     * Being epoch milliseconds, it compares directly with System.currentTimeMillis(): a value
     * 60000 above the current time leaves one minute.
     */
    private long expiredDate;

    public GetSTSResponse(boolean checkAuthPass, String tempAK, String tempSK, String tempToken,
                          long expiredDate) {
        this.checkAuthPass = checkAuthPass;
        this.tempAK = tempAK;
        this.tempSK = tempSK;
        this.tempToken = tempToken;
        this.expiredDate = expiredDate;
    }

    public boolean isCheckAuthPass() {
        return checkAuthPass;
    }

    public String getTempAK() {
        return tempAK;
    }

    public String getTempSK() {
        return tempSK;
    }

    public String getTempToken() {
        return tempToken;
    }

    public long getExpiredDate() {
        return expiredDate;
    }
}
