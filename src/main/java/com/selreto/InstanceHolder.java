/*
 * Class whose only member is a public, non-final static field holding one eagerly created
 * instance.
 */
package com.selreto;

final class InstanceHolder {

    public static InstanceHolder instance = new InstanceHolder();
}
