/*
 * Wraps a DelimitedFile.FileBinding proto as a FileDefinition, one PredicateBinding per predicate
 * proto in proto order, and per-header export and import default values. validate runs the two
 * optional-column checks for GET only and then asks each predicate binding to validate itself for
 * the method. The remaining methods scan the binding list to filter it or answer yes/no questions.
 * The single-argument constructor leaves the environment, proto and default maps null, so
 * getModifiedPredicates and the default-value getters need an instance made by the two-argument
 * constructor.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.delim.logic.TDXBindingException;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.net.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileBinding
{
    private final Environment _env;
    private final FileDefinition _def;
    private final List<PredicateBinding> _bindings;
    private final DelimitedFile.FileBinding _fileBinding;
    private final Map<String, String> _exportDefaultValues;
    private final Map<String, String> _importDefaultValues;

    public FileBinding(Environment env, DelimitedFile.FileBinding fileBinding)
        throws DelimBindingException
    {
        _bindings = new ArrayList<PredicateBinding>();
        _env = env;
        _def = new FileDefinition(fileBinding.getFile());
        _fileBinding = fileBinding;
        for (DelimitedFile.PredicateBinding proto : fileBinding.getPredicateList())
        {
            // PredicateBinding construction may throw DelimBindingException, which aborts the
            // whole file binding.
            _bindings.add(new PredicateBinding(env, _def, fileBinding, proto));
        }

        _exportDefaultValues = new HashMap<String, String>();
        _importDefaultValues = new HashMap<String, String>();
        // A header without an export or import value maps to ""; a header listed twice keeps its
        // last entry.
        for (DelimitedFile.DefaultValue defaultValue : fileBinding.getDefaultValueList())
        {
            _exportDefaultValues.put(
                    defaultValue.getHeader(),
                    defaultValue.hasExportDefaultValue() ?
                            defaultValue.getExportDefaultValue() : "");
            _importDefaultValues.put(
                    defaultValue.getHeader(),
                    defaultValue.hasImportDefaultValue() ?
                            defaultValue.getImportDefaultValue() : "");
        }
    }

    /**
     * Builds a binding with no predicates, environment, proto or defaults around an existing
     * definition.
     */
    public FileBinding(FileDefinition fileDef)
    {
        _bindings = new ArrayList<PredicateBinding>();
        _def = fileDef;
        _env = null;
        _fileBinding = null;
        _exportDefaultValues = null;
        _importDefaultValues = null;
    }

    public void validate(HttpMethod httpMethod)
    {
        // The optional-column rules matter only when exporting, which a GET does.
        if (httpMethod == HttpMethod.GET)
        {
            validateOptionalColumnsAreBound();
            validateOptionalColumnBoundUniquely();
        }

        for (PredicateBinding pf : _bindings)
        {
            pf.validate(httpMethod);
        }
    }

    /**
     * Fixed-point check: every exported binding must have all its key columns bound by required
     * exported bindings or, transitively, by exported bindings already accepted. Example: required
     * A binds {k,v}; B has key v and binds {v,w}; C has key w. Start bound={k,v}; B's key is
     * bound, so w is added and B removed, then C's key w is bound and C is removed. Any binding
     * left when a pass removes nothing is reported.
     */
    private final void validateOptionalColumnsAreBound()
    {
        Set<String> boundColumns = Sets.newHashSet();
        // A concurrent set lets the loops below remove entries while iterating over the same set
        // without ConcurrentModificationException.
        Set<PredicateBinding> potentialBindings = Sets.newConcurrentHashSet();

        for (PredicateBinding pred : _bindings)
        {
            if (pred.isExported())
            {
                potentialBindings.add(pred);
            }
        }

        for (PredicateBinding def : potentialBindings)
        {
            if (def.isRequired())
            {
                boundColumns.addAll(def.getColumns());
                potentialBindings.remove(def);
            }
        }

        // iterate till all potential bindings have been processed, or no required predicates can be
        // added to bound columns
        boolean somethingProcessed = true;
        // Each pass may bind new columns that unlock other bindings, so passes repeat until one
        // accepts nothing; the loop ends because every accepting pass shrinks the set.
        while (somethingProcessed)
        {
            somethingProcessed = false;
            for (PredicateBinding def : potentialBindings)
            {
                if (boundColumns.containsAll(def.getKeyColumns()))
                {
                    somethingProcessed = true;
                    boundColumns.addAll(def.getColumns());
                    potentialBindings.remove(def);
                }
            }
        }

        if (!potentialBindings.isEmpty())
        {
            throw TDXBindingException.of("The following predicate bindings contain optional columns " +
                    "that cannot be exported because they are not bound to the value of a functional predicate " +
                    "that has all its keys bound.").file(this).bindings(potentialBindings);
        }
    }

    /**
     * For each optional column, at most one exported binding may bind its header to a function
     * value; the second match throws, naming both bindings.
     */
    private final void validateOptionalColumnBoundUniquely()
    {
        for (DelimitedFile.FileColumn column : _def.getOptionalColumns())
        {
            String header = column.getHeader();
            PredicateBinding exportBinding = null;
            for (PredicateBinding pred : _bindings)
            {
                if (pred.isExported() && pred.bindsHeaderToFunctionValue(header))
                {
                    if (exportBinding != null)
                    {
                        throw TDXBindingException.of("Optional column cannot be defined by multiple predicate bindings.")
                            .column(header).bindings(ImmutableList.of(exportBinding, pred)).file(this);
                    }
                    exportBinding = pred;
                }
            }
        }
    }

    public FileDefinition getFileDefinition()
    {
        return _def;
    }

    public DelimitedFile.FileBinding getProto()
    {
        return _fileBinding;
    }

    public List<PredicateBinding> getPredicateBindings()
    {
        return _bindings;
    }

    public List<PredicateBinding> getPredicateBindings(boolean removeIDB)
    {
        // With removeIDB false, the live internal list is returned, not a copy.
        if (!removeIDB) return _bindings;
        List<PredicateBinding> ret = Lists.newArrayList();
        for (PredicateBinding pb : getPredicateBindings())
        {
            if (!pb.bindsIDB())
            {
                ret.add(pb);
            }
        }
        return ret;
    }

    public List<PredicateBinding> getIDBPredicateBindings()
    {
        List<PredicateBinding> ret = Lists.newArrayList();
        for (PredicateBinding pb : getPredicateBindings())
        {
            if (pb.bindsIDB())
            {
                ret.add(pb);
            }
        }
        return ret;
    }

    public List<PredicateBinding> getOptionalPredicatesBindings()
    {
        List<PredicateBinding> ret = Lists.newArrayList();
        for (PredicateBinding pb : getPredicateBindings())
        {
            if (pb.hasOptionalColumn())
            {
                ret.add(pb);
            }
        }
        return ret;
    }

    public List<PredicateBinding> getPredicatesUsingColumn(
            String columnName)
    {
        List<PredicateBinding> ret = Lists.newArrayList();
        for (PredicateBinding predicateBinding : getPredicateBindings())
        {
            if (predicateBinding.getColumns().contains(columnName))
            {
                ret.add(predicateBinding);
            }
        }

        return ret;
    }

    public List<PredicateSignature> getModifiedPredicates()
    {
        // One signature per binding in binding order, duplicates kept, looked up by predicate name
        // in the environment.
        List<PredicateSignature> ret = new ArrayList<PredicateSignature>();
        for (PredicateBinding pred : getPredicateBindings())
        {
            ret.add(_env.get(pred.getPredicateName()));
        }
        return ret;
    }

    public Set<PredicateSignature> getTotalEntities()
    {
        // Collects the column types of every column binding marked TOTAL entity creation; the set
        // removes types used by several columns.
        Set<PredicateSignature> ret = new HashSet<PredicateSignature>();
        for (PredicateBinding pred : getPredicateBindings())
        {
            for (int i = 0; i < pred.getColumnCount(); i++)
            {
                ColumnBinding colBnd = pred.getColumnBinding(i);
                if (colBnd.getEntityCreation() == DelimitedFile.EntityCreation.TOTAL)
                {
                    ret.add(colBnd.getType());
                }
            }
        }
        return ret;
    }

    /**
     * True as soon as any single binding uses derived predicates only.
     */
    public boolean usesDerivedOnly()
    {
        for (PredicateBinding pred : _bindings)
        {
            if (pred.usesDerivedOnly())
            {
                return true;
            }
        }
        return false;
    }

    public boolean bindsIDB()
    {
        for (PredicateBinding pred : _bindings)
        {
            if (pred.bindsIDB())
            {
                return true;
            }
        }
        return false;
    }

    public Set<PredicateBinding> getBindsIDB()
    {
        Set<PredicateBinding> ret = Sets.newHashSet();
        for (PredicateBinding predicateBinding : _bindings)
        {
            if (predicateBinding.bindsIDB())
            {
                ret.add(predicateBinding);
            }
        }

        return ret;
    }

    public boolean isBoundByRequiredPredicateBinding(String columnName)
    {
        for (PredicateBinding predicateBinding : getPredicateBindings())
        {
            if (predicateBinding.isRequired() &&
                    predicateBinding.getColumns().contains(columnName))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isBound(String column)
    {
        for (PredicateBinding predicateBinding : getPredicateBindings())
        {
            if (predicateBinding.getColumns().contains(column))
            {
                return true;
            }
        }

        return false;
    }

    public String getExportDefaultValue(String header)
    {
        // An absent header and one with no configured value both give "", so callers cannot tell
        // them apart.
        return _exportDefaultValues.containsKey(header) ?
                _exportDefaultValues.get(header) : "";
    }

    public String getImportDefaultValue(String header)
    {
        return _importDefaultValues.containsKey(header) ?
                _importDefaultValues.get(header) : "";
    }

    /**
     * Tells whether this file binding has a required predicate binding whose signature
     * has a value but no default value. */
    public boolean hasRequiredFunctionNonDefaultValue()
    {
        for (PredicateBinding predicateBinding : getPredicateBindings())
        {
            if (predicateBinding.isRequired() &&
                    predicateBinding.getSignature().hasValue() &&
                    !predicateBinding.getSignature().hasDefaultValue())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True if any binding's signature has a default value, whether or not the binding is required.
     */
    public boolean hasDefaultValue()
    {
        for (PredicateBinding predicateBinding : getPredicateBindings())
        {
            if (predicateBinding.getSignature().hasDefaultValue())
            {
                return true;
            }
        }

        return false;
    }

}
