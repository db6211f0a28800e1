// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

public class PartETag {
    private int partNumber;
    private String eTag;

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }
}
