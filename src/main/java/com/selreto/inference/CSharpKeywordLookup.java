/*
 * Maps C# keyword text to Context constants and remembers every answer in a per-instance map, so
 * each distinct non-null string passes through the switch at most once. isKeyword is the single
 * entry point: it returns whether the text is a keyword and writes the resolved Context into the
 * caller's holder, with NONE for non-keywords.
 */
package com.selreto.inference;

import java.util.HashMap;
import java.util.Map;

final class CSharpKeywordLookup
{
   /**
    * Gains one entry for each distinct string looked up, including non-keywords, which are stored
    * as NONE; nothing removes entries.
    */
   private Map<String, Context> cache = new HashMap<String, Context>();

   
   /**
    * Returns true when keyword names a C# keyword and hands the matching Context back through
    * holder.value rather than as a second return value. Matching is exact and case-sensitive, so
    * "int" yields INT_KEYWORD and true, while "Int" or "var" falls to NONE and false.
    */
   final boolean isKeyword(String keyword, Holder<Context> holder)
        {
            Context context = holder.value;

            try
            {
                // HashMap.get returns null for a missing key, which is how a miss is told apart
                // from a cached NONE; a cached NONE is non-null and skips the switch.
                context = cache.get(keyword);
                if (context == null)
                {
                    // A string switch compares with equals, so only exact spellings match; a null
                    // keyword makes this switch throw NullPointerException, and the finally block
                    // then leaves null in the holder.
                    switch (keyword)
                    {
                        // Each built-in type name, including string and object, maps to its own
                        // *_KEYWORD constant.
                        case "bool":
                            context = Context.BOOL_KEYWORD;
                            break;
                        case "byte":
                            context = Context.BYTE_KEYWORD;
                            break;
                        case "sbyte":
                            context = Context.S_BYTE_KEYWORD;
                            break;
                        case "short":
                            context = Context.SHORT_KEYWORD;
                            break;
                        case "ushort":
                            context = Context.U_SHORT_KEYWORD;
                            break;
                        case "int":
                            context = Context.INT_KEYWORD;
                            break;
                        case "uint":
                            context = Context.U_INT_KEYWORD;
                            break;
                        case "long":
                            context = Context.LONG_KEYWORD;
                            break;
                        case "ulong":
                            context = Context.U_LONG_KEYWORD;
                            break;
                        case "double":
                            context = Context.DOUBLE_KEYWORD;
                            break;
                        case "float":
                            context = Context.FLOAT_KEYWORD;
                            break;
                        case "decimal":
                            context = Context.DECIMAL_KEYWORD;
                            break;
                        case "string":
                            context = Context.STRING_KEYWORD;
                            break;
                        case "char":
                            context = Context.CHAR_KEYWORD;
                            break;
                        case "void":
                            context = Context.VOID_KEYWORD;
                            break;
                        case "object":
                            context = Context.OBJECT_KEYWORD;
                            break;
                        // typeof and sizeof, though written like function calls in C# source, are
                        // matched here as plain words.
                        case "typeof":
                            context = Context.TYPE_OF_KEYWORD;
                            break;
                        case "sizeof":
                            context = Context.SIZE_OF_KEYWORD;
                            break;
                        // The literal words null, true and false count as keywords here, so
                        // isKeyword("true") returns true with TRUE_KEYWORD.
                        case "null":
                            context = Context.NULL_KEYWORD;
                            break;
                        case "true":
                            context = Context.TRUE_KEYWORD;
                            break;
                        case "false":
                            context = Context.FALSE_KEYWORD;
                            break;
                        // Statement keywords run from if through return; else, case, default,
                        // catch and finally each return true when looked up on their own.
                        case "if":
                            context = Context.IF_KEYWORD;
                            break;
                        case "else":
                            context = Context.ELSE_KEYWORD;
                            break;
                        case "while":
                            context = Context.WHILE_KEYWORD;
                            break;
                        case "for":
                            context = Context.FOR_KEYWORD;
                            break;
                        case "foreach":
                            context = Context.FOR_EACH_KEYWORD;
                            break;
                        case "do":
                            context = Context.DO_KEYWORD;
                            break;
                        case "switch":
                            context = Context.SWITCH_KEYWORD;
                            break;
                        case "case":
                            context = Context.CASE_KEYWORD;
                            break;
                        case "default":
                            context = Context.DEFAULT_KEYWORD;
                            break;
                        case "lock":
                            context = Context.LOCK_KEYWORD;
                            break;
                        case "try":
                            context = Context.TRY_KEYWORD;
                            break;
                        case "throw":
                            context = Context.THROW_KEYWORD;
                            break;
                        case "catch":
                            context = Context.CATCH_KEYWORD;
                            break;
                        case "finally":
                            context = Context.FINALLY_KEYWORD;
                            break;
                        case "goto":
                            context = Context.GOTO_KEYWORD;
                            break;
                        case "break":
                            context = Context.BREAK_KEYWORD;
                            break;
                        case "continue":
                            context = Context.CONTINUE_KEYWORD;
                            break;
                        case "return":
                            context = Context.RETURN_KEYWORD;
                            break;
                        // Access and member modifiers; the switch has no notion of position, so
                        // "static" reports STATIC_KEYWORD wherever it is looked up.
                        case "public":
                            context = Context.PUBLIC_KEYWORD;
                            break;
                        case "private":
                            context = Context.PRIVATE_KEYWORD;
                            break;
                        case "internal":
                            context = Context.INTERNAL_KEYWORD;
                            break;
                        case "protected":
                            context = Context.PROTECTED_KEYWORD;
                            break;
                        case "static":
                            context = Context.STATIC_KEYWORD;
                            break;
                        case "readonly":
                            context = Context.READ_ONLY_KEYWORD;
                            break;
                        case "sealed":
                            context = Context.SEALED_KEYWORD;
                            break;
                        case "const":
                            context = Context.CONST_KEYWORD;
                            break;
                        case "fixed":
                            context = Context.FIXED_KEYWORD;
                            break;
                        case "stackalloc":
                            context = Context.STACK_ALLOC_KEYWORD;
                            break;
                        case "volatile":
                            context = Context.VOLATILE_KEYWORD;
                            break;
                        // "new" maps to NEW_KEYWORD whether the caller is reading an object
                        // creation or a modifier; the lookup cannot tell the two apart.
                        case "new":
                            context = Context.NEW_KEYWORD;
                            break;
                        case "override":
                            context = Context.OVERRIDE_KEYWORD;
                            break;
                        case "abstract":
                            context = Context.ABSTRACT_KEYWORD;
                            break;
                        case "virtual":
                            context = Context.VIRTUAL_KEYWORD;
                            break;
                        case "event":
                            context = Context.EVENT_KEYWORD;
                            break;
                        case "extern":
                            context = Context.EXTERN_KEYWORD;
                            break;
                        // ref, out, in and params, plus the is and as operators, are all reported
                        // as keywords regardless of where the caller met them.
                        case "ref":
                            context = Context.REF_KEYWORD;
                            break;
                        case "out":
                            context = Context.OUT_KEYWORD;
                            break;
                        case "in":
                            context = Context.IN_KEYWORD;
                            break;
                        case "is":
                            context = Context.IS_KEYWORD;
                            break;
                        case "as":
                            context = Context.AS_KEYWORD;
                            break;
                        case "params":
                            context = Context.PARAMS_KEYWORD;
                            break;
                        // The double-underscore forms must include both leading underscores;
                        // "arglist" without them falls to NONE.
                        case "__arglist":
                            context = Context.ARG_LIST_KEYWORD;
                            break;
                        case "__makeref":
                            context = Context.MAKE_REF_KEYWORD;
                            break;
                        case "__reftype":
                            context = Context.REF_TYPE_KEYWORD;
                            break;
                        case "__refvalue":
                            context = Context.REF_VALUE_KEYWORD;
                            break;
                        // this and base map to their own constants, so they are reported as
                        // keywords rather than names.
                        case "this":
                            context = Context.THIS_KEYWORD;
                            break;
                        case "base":
                            context = Context.BASE_KEYWORD;
                            break;
                        // Declaration keywords for namespaces, using directives, types and
                        // delegates.
                        case "namespace":
                            context = Context.NAMESPACE_KEYWORD;
                            break;
                        case "using":
                            context = Context.USING_KEYWORD;
                            break;
                        case "class":
                            context = Context.CLASS_KEYWORD;
                            break;
                        case "struct":
                            context = Context.STRUCT_KEYWORD;
                            break;
                        case "interface":
                            context = Context.INTERFACE_KEYWORD;
                            break;
                        case "enum":
                            context = Context.ENUM_KEYWORD;
                            break;
                        case "delegate":
                            context = Context.DELEGATE_KEYWORD;
                            break;
                        // A word absent from every case, such as "var", "async" or "partial",
                        // reaches the default branch instead.
                        case "checked":
                            context = Context.CHECKED_KEYWORD;
                            break;
                        case "unchecked":
                            context = Context.UNCHECKED_KEYWORD;
                            break;
                        case "unsafe":
                            context = Context.UNSAFE_KEYWORD;
                            break;
                        case "operator":
                            context = Context.OPERATOR_KEYWORD;
                            break;
                        case "implicit":
                            context = Context.IMPLICIT_KEYWORD;
                            break;
                        case "explicit":
                            context = Context.EXPLICIT_KEYWORD;
                            break;

                        // NONE marks a non-keyword and is cached like any other result, so a
                        // repeated identifier such as "count" costs one map lookup after the first
                        // call.
                        default:
                            context = Context.NONE;
                            break;
                    }
                    // The result is stored only after the switch completes, so a string that makes
                    // the switch throw is never cached.
                    cache.put(keyword, context);
                }
                // The boolean is derived from the same context that the finally block stores, so
                // on every normal return it is true exactly when holder.value is not NONE.
                return context != Context.NONE;
            }
            finally
            {
                // Runs on every exit, normal or exceptional, so the holder is updated before the
                // caller sees either the boolean or an exception.
                holder.value = context;
            }
        }
    
}
