package com.selreto.learning.structure;

/**
 * Internal class
 */

final class EmptyHolder
{

}
