/*
 * The seven HTTP verbs a client request can name.
 */
package com.eldatec.libs.secnet.client;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
