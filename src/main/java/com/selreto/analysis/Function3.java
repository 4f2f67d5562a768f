package com.selreto.analysis;

@FunctionalInterface
interface Function3<T1, T2, T3> {
    T3 invoke(T1 a, T2 b);
}
