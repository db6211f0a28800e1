package com.ksyun.ranger.client;

import com.ksyun.ranger.security.authorization.CheckPermissionRequest;
import com.ksyun.ranger.security.authorization.CheckPermissionResponse;
import com.ksyun.ranger.security.authorization.GetRangerAuthPolicyResponse;
import com.ksyun.ranger.security.authorization.UserCredentials;
import com.ksyun.ranger.security.sts.GetSTSResponse;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.token.Token;

/**
 * 该接口描述网关用户和Ranger认证服务的交互协议
 */
public interface GaeaRangerObjectStorageClient {

    /**
     * 初始化方法，用于初始化ranger client
     */
    void init(Configuration configuration) throws IOException;

    /**
     * 鉴权接口，用于验证用户与目标ranger认证服务的权限
     *
     * @param checkPermissionRequest request
     * @return 鉴权结果
     * @throws IOException when all ranger not available
     */
    CheckPermissionResponse checkPermission(CheckPermissionRequest checkPermissionRequest) throws IOException;

    /**
     * 获取KS3-Token
     *
     * @param renewer DelegationToken可更新者
     * @return token
     * @throws IOException when all ranger not available
     */
    Token<?> getDelegationToken(String renewer) throws IOException;

    /**
     * 更新KS3-Token有效期
     *
     * @param token         待更新的token
     * @param configuration conf
     * @return 更新的token有效期
     * @throws IOException          when all ranger not available
     * @throws InterruptedException interred
     */
    long renew(Token<?> token, Configuration configuration) throws IOException, InterruptedException;

    /**
     * 删除KS3-Token
     *
     * @param token         待删除的token
     * @param configuration conf
     * @throws IOException          when all ranger not available
     * @throws InterruptedException interred
     */
    void cancel(Token<?> token, Configuration configuration) throws IOException, InterruptedException;

    /**
     * 获取StsToken
     *
     * @param bucketRegion 桶所在区域
     * @param bucketName   桶名
     * @return 临时Sts-Token
     * @throws IOException when all ranger not available
     */
    GetSTSResponse getSTS(String bucketRegion, String bucketName) throws IOException;

    /**
     * 获取StsToken
     *
     * @param bucketRegion 桶所在区域
     * @param bucketName   桶名
     * @param accountId    sts权限帐号
     * @return 临时Sts-Token
     * @throws IOException when all ranger not available
     */
    GetSTSResponse getStsWithAccountId(String bucketRegion, String bucketName, String accountId) throws IOException;

    /**
     * 获取Ranger权限模型
     *
     * @return Ranger权限模型
     * @throws IOException when all ranger not available
     */
    GetRangerAuthPolicyResponse getRangerAuthPolicy() throws IOException;

    /**
     * 获取用户凭证，该方法目前用于网关初始化用户和Ranger数据的同步
     *
     * @return 用户信息列表
     * @throws IOException when all ranger not available
     */
    UserCredentials getUserCredentials() throws IOException;

    /**
     * 关闭Client
     */
    void close();
}
