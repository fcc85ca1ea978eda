/*
 * Names five HTTP request methods as enum constants for typed use.
 */
package com.dalbelix.net;

public enum HttpMethod
{
    GET, POST, PUT, HEAD, DELETE
}
