/*
 * Names of the request kinds: token, device, update, activation, record and unbind.
 */
package com.welrarex.middleware;

public enum RequestType {
    TOKEN_DEVICE, TOKEN_ACTIVATION,
    DEVICE, UPDATE,ACTIVATION, RECORD,TOKEN_UNBIND, UNBIND,DEVICE_UNBIND;
}
