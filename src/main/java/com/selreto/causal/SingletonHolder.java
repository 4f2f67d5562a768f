package com.selreto.causal;

/**
 *
 * Holds a shared instance.
 *
 */
final class SingletonHolder {
    /**
     * Created eagerly when the class is first initialized.
     */
    public static SingletonHolder INSTANCE = new SingletonHolder();
}
