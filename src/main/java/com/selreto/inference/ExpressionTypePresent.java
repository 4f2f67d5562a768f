/*
 * A marker annotation with no members for types, kept at run time for reflection.
 */
package com.selreto.inference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
/*internal*/ @interface ExpressionTypePresent
{

}
