/*
 * Carries the parameters of one part of a multipart copy: source and destination keys, upload id,
 * part number, byte range and part count. The ETag list and the handled-part counter are kept as
 * the references passed in, not copies, so beans built from the same objects share them.
 */
package com.ksyun.kmr.hadoop.fs.ks3.bean;

import com.ksyun.ks3.dto.PartETag;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CopyPartBean {
    public String srcKey;
    public String dstKey;
    public String uploadId;
    public Integer partNum;
    public long beginRange;
    public long endRange;
    public List eTags;
    public AtomicInteger handledNum;
    public int totalNum;

    public CopyPartBean(String srcKey, String dstKey, String uploadId, int partNum, long beginRange,
            long endRange, List<PartETag> eTags, AtomicInteger handledNum, int totalNum) {
        this.srcKey = srcKey;
        this.dstKey = dstKey;
        this.uploadId = uploadId;
        this.partNum = partNum;
        this.beginRange = beginRange;
        this.endRange = endRange;
        this.eTags = eTags;
        this.handledNum = handledNum;
        this.totalNum = totalNum;
    }
}
