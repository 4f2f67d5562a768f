/*
 * Holds one shared DefaultInstance in a public static, non-final field.
 */
package com.selreto.inference;

final class DefaultInstance
{

    public static DefaultInstance INSTANCE = new DefaultInstance();

}
