package com.ksyun.ranger.security.authorization;

/**
 * 精细化权限模型中描述的操作类型
 */
public enum AccessType {
    //列举：列举一个桶下面的并目录或者列举表下的所有分区
    LIST,
    //写入：写入一个具体对象或者创建表
    WRITE,
    //读取：获取对象或者表
    READ,
    //删除：表示删除对象或者对象
    DELETE,
    //列举bucket下的kvc对象列表
    EXECUTE
}
