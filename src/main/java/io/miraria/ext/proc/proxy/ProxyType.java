/*
 * The two kinds of proxy a network proxy store can name.
 */
package io.miraria.ext.proc.proxy;

public enum ProxyType {
    HTTP,
    SOCKS5
}
