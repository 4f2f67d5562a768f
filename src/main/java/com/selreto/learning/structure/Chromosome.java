/*
 * Declares an empty package-private final class with no fields, constructors or methods.
 */
package com.selreto.learning.structure;

final class Chromosome
{
}
