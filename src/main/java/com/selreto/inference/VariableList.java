/*
 * Keeps variables in list order alongside a hash set, so contains answers without scanning the
 * list. The list may hold duplicates, while the set holds each distinct variable present; remove
 * and set drop a variable from the set only when no copy of it remains in the list. Null entries
 * are refused by add and set.
 */
package com.selreto.inference;

import com.selreto.Variable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class VariableList extends AbstractList
{

    private List<Variable> variables = new ArrayList<Variable>();
    private HashSet<Variable> variableSet = new HashSet<Variable>();

    @Override
    public final void clear()
    {
        this.variables.clear();
        this.variableSet.clear();
    }

    @Override
    public final boolean contains(Object item)
    {
        // Anything that is not a Variable, null included, is reported absent.
        if (!(item instanceof Variable))
        {
            return false;
        }
        return this.variableSet.contains((Variable) item);
    }

    private Variable getVariable(int index)
    {
        Variable item = this.variables.get(index);

        return item;
    }

    @Override
    public final int size()
    {
        return this.variables.size();
    }

    @Override
    public final Object remove(int index)
    {
        Variable var = getVariable(index);

        this.variables.remove(index);
        // Example: with [a, a], remove(0) leaves [a], so a stays in the set.
        if (!this.variables.contains(var))
        {
            this.variableSet.remove(var);
        }

        return var;
    }

    @Override
    public final void add(int index, Object arg1)
    {
        // A non-Variable argument fails this cast with ClassCastException.
        Variable item = (Variable) arg1;
        if (item == null)
        {
            throw new NullPointerException("item");
        }

        this.variables.add(index, item);
        this.variableSet.add(item);
    }

    @Override
    public final Object set(int index, Object o)
    {
        Variable v = (Variable)o;

        if (v == null)
        {
            throw new NullPointerException("item");
        }

        Variable replaced = getVariable(index);

        this.variables.set(index, v);

        // Checked before adding v, so replacing an element with an equal variable keeps it in the
        // set.
        if (!this.variables.contains(replaced))
        {
            this.variableSet.remove(replaced);
        }
        this.variableSet.add(v);
        return replaced;
    }

    @Override
    public final Object get(int index)
    {
        return this.getVariable(index);
    }

}
