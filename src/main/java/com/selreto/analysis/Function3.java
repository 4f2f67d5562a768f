package com.selreto.analysis;

@FunctionalInterface
interface Function3<T1, T2, T3> {
}
