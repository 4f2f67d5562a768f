/*
 * Something with a string label; NamedTypeGroup uses labels as map keys.
 */
package com.selreto.inference;

interface Labeled
{
	String getLabel();
}
