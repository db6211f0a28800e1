package com.ksyun.ranger.security.authorization;

/**
 * The Ranger permission model; nothing in this project reads it.
 */
public class GetRangerAuthPolicyResponse {
}
