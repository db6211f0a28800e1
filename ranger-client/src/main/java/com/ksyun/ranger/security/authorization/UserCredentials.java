package com.ksyun.ranger.security.authorization;

/**
 * The user list synchronized by a gateway; nothing in this project reads it.
 */
public class UserCredentials {
}
