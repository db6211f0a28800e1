// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service;

import com.ksyun.ks3.dto.Authorization;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.CopyPartRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

/**
 * The object store's operations. A missing object or upload is a Ks3ServiceException with status
 * 404.
 */
public interface Ks3 {
    void setAuth(Authorization auth);

    void shutdown();

    HeadBucketResult headBucket(String bucket);

    HeadObjectResult headObject(HeadObjectRequest request);

    GetObjectResult getObject(GetObjectRequest request);

    void putObject(PutObjectRequest request);

    CopyResult copyObject(CopyObjectRequest request);

    void deleteObject(String bucket, String key);

    ObjectListing listObjects(ListObjectsRequest request);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    PartETag uploadPart(UploadPartRequest request);

    CopyResult copyPart(CopyPartRequest request);

    CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request);
}
