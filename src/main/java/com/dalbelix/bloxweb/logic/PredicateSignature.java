package com.dalbelix.bloxweb.logic;

import com.google.common.collect.ImmutableList;
import com.dalbelix.common.protocol.CommonProto;

import java.util.List;
import java.util.Optional;

/**
 * Describes a predicate: its qualified name, the type names of its key and value arguments, and
 * flags such as entity, refmode, pulse and default value. The PredicateInfo constructor copies all
 * of these. The name-based constructors set only the name and arguments, leaving flags false,
 * optional parts null and the info empty. Equality and hashing use only the qualified name, so
 * signatures with the same name but different arguments are equal.
 */
public class PredicateSignature
{
    /**
     * Present only when the signature was built from a PredicateInfo; empty for every name-based
     * constructor.
     */
    private final Optional<CommonProto.PredicateInfo> _info;
    private final String _qualifiedName;
    private final List<String> _keyArgs;
    private final List<String> _valueArgs;
    private String _refMode = null;
    private String _supertype = null;
    private boolean _entity = false;
    private boolean _pulse = false;
    private boolean _hasDefaultValue = false;
    private boolean _isRefMode = false;
    private boolean _isAutoNumbered = false;
    
    private CommonProto.Constant _defaultValue = null;
    /**
     * Set only by the PredicateInfo constructor; when it is null, isEDB is false and isIDB is
     * true.
     */
    private String _derivationType = null;

    public PredicateSignature(CommonProto.PredicateInfo info)
    {
        _info = Optional.of(info);
        _qualifiedName = info.getQualifiedName();
        // Copying into immutable lists keeps the arguments fixed even if the source lists change
        // later.
        _keyArgs = ImmutableList.copyOf(info.getKeyArgumentList());
        _valueArgs = ImmutableList.copyOf(info.getValueArgumentList());
        _derivationType = info.getDerivationType().toString();
        
        if (info.hasRefModeName())
            _refMode = info.getRefModeName();
        if (info.hasSupertype())
            _supertype = info.getSupertype();
        if (info.getIsEntity())
            _entity = true; 
        if (info.getIsRefMode())
            _isRefMode = true; 
        if (info.getIsAutoNumbered())
            _isAutoNumbered = true;
        if (info.getIsPulsePredicate())
            _pulse = true;
        // The flag can be set while the value itself is missing; getDefaultValueConstant then
        // throws.
        if (info.getHasDefaultValue())
        {
            _hasDefaultValue=true;
            if (info.hasActualDefaultValue())
                _defaultValue = info.getActualDefaultValue();
        }
    }

    public PredicateSignature(String name, List<String> keyArgs, List<String> valueArgs)
    {
        _qualifiedName = name;
        _info = Optional.empty();
        // A null list becomes empty, so passing null for both lists gives arity zero.
        _keyArgs = keyArgs == null ? ImmutableList.of() : ImmutableList.copyOf(keyArgs);
        _valueArgs = valueArgs == null ? ImmutableList.of() : ImmutableList.copyOf(valueArgs);
    }

    public PredicateSignature(String name, String[] keyArgs, String[] valueArgs)
    {
        _qualifiedName = name;
        _info = Optional.empty();
        _keyArgs = keyArgs == null ? ImmutableList.of() : ImmutableList.copyOf(keyArgs);
        _valueArgs = valueArgs == null ? ImmutableList.of() : ImmutableList.copyOf(valueArgs);
    }

    public PredicateSignature(String name, String keyArgument, String valueArgument)
    {
        this(name, new String[] { keyArgument }, new String[] { valueArgument });
    }

    public PredicateSignature(String name, String[] keyArgs)
    {
        this(name, keyArgs, new String[] {});
    }

    public PredicateSignature(String name, String[] keyArgs, String valueArgument)
    {
        this(name, keyArgs, new String[] { valueArgument });
    }

    public PredicateSignature(String name)
    {
        this(name, new String[] {}, new String[] {});
    }
    
    /**
     * Copies only the arguments and the default value. The copy therefore has no derivation type,
     * no flags and no info, so isIDB returns true for it.
     */
    public static PredicateSignature copyWithName(PredicateSignature sig, String name) {
        if (sig.getRefModeName() != null) {
            throw new RuntimeException(
                "PredicateSignature.copyWithName cannot be used with a predicate with a refmode: "+sig.getQualifiedName()+" has refmode "+sig.getRefModeName());
        }
        
        PredicateSignature result = new PredicateSignature(name, sig._keyArgs, sig._valueArgs);
        result._hasDefaultValue = sig._hasDefaultValue;
        result._defaultValue = sig._defaultValue;
        return result;
    }
    
    public String getDerivationType()
    {
        return _derivationType;
    }
    
    public boolean isIDB() {
        return !isEDB();
    }
    
    public boolean isEDB() {
        // Only these two derivation types count as extensional; every other value, including null,
        // makes isIDB true.
        return "EXTENSIONAL".equals(_derivationType) || "NOT_DERIVED".equals(_derivationType);
    }
        
    public Optional<CommonProto.PredicateInfo> getInfo()
    {
        return _info;
    }
    
    public boolean hasDefaultValue() {
        return _hasDefaultValue;
    }

    public CommonProto.Constant getDefaultValueConstant()
    {
        // Returns null when the predicate has no default value, and throws when the flag is set
        // but no value was supplied.
        if (_hasDefaultValue && _defaultValue == null)
            throw new RuntimeException("Predicate "+getQualifiedName()+" has a default value, but the actual value was not available in the predicate"+
                                       " information returned from workspace");
        
        return _defaultValue;
    }
        
    /**
     * Call only when hasDefaultValue is true, since a null constant fails at getKind. Example
     * renderings: string "x" gives x, int 7 gives 7, bool true gives true, and unlisted kinds give
     * an empty string.
     */
    public String getDefaultValue() {
        CommonProto.Constant defaultValue = getDefaultValueConstant();
        switch(defaultValue.getKind())
        {
        case STRING:
            return defaultValue.getStringConstant().getValue();
        case BOOL:
            return Boolean.toString(defaultValue.getBoolConstant().getValue());
        case DECIMAL: {
            String psValue = defaultValue.getDecimalConstant().getValue();
            // Decimal ".5" gives "0.5" with no suffix, while "1.5" gives "1.5d".
            if (psValue.indexOf('.') == 0)
                return "0" + psValue; // Prefix a leading period with "0"
            else
                return psValue + "d";
        }
        case FLOAT:
            // A float value of 2.0 gives "2.0f".
            return defaultValue.getFloatConstant().getValue() + "f";
        case INT:
            return Long.toString(defaultValue.getIntConstant().getValue());
        case UINT:
            return Long.toString(defaultValue.getUintConstant().getValue());
        case DATETIME:
            return Long.toString(defaultValue.getDateTimeConstant().getValue());
        default:
            return "";
        }
    }

    /**
     * Builds a one-key signature named after the argument's type, with that type as its only key;
     * for example, argument type "int" gives int with key int.
     */
    public PredicateSignature getArgumentSignature(int i)
    {
        String argument = getArgument(i);
        return new PredicateSignature(argument, new String[] { argument });
    }

    public String getQualifiedName()
    {
        return _qualifiedName;
    }

    public String getSimpleName()
    {
        if (_qualifiedName.indexOf(':') == -1)
            return _qualifiedName;
        // Keeps the text after the last colon: "a:b:c" gives "c".
        return _qualifiedName.substring(_qualifiedName.lastIndexOf(':') + 1);
    }

    public int getKeyArity()
    {
        return _keyArgs.size();
    }

    public boolean hasValue()
    {
        return getValueArity()>0;
    }
    
    public int getValueArity()
    {
        return _valueArgs.size();
    }

    public int getArity()
    {
        return getKeyArity()+getValueArity();
    }

    public String getKeyArgument(int i)
    {
        return _keyArgs.get(i);
    }

    public String getValueArgument(int i)
    {
        return _valueArgs.get(i);
    }

    /**
     * Counts the keys first, then the values: with 2 keys and 1 value, i = 2 maps to value 0.
     */
    public String getArgument(int i)
    {
        if (i < getKeyArity())
            return getKeyArgument(i);
        return getValueArgument(i - getKeyArity());
    }

    public boolean hasRefMode()
    {
        return _refMode != null;
    }
    
    public String getRefModeName()
    {
        return _refMode;
    }
    
    public boolean hasSuperType()
    {
        return _supertype != null;
    }
    
    public String getSuperTypeName()
    {
        return _supertype;
    }
    
    public boolean isEntity()
    {
        return _entity;
    }
        
    public boolean isRefMode()
    {
        return _isRefMode;
    }
    
    public boolean isAutoNumbered()
    {
        return _isAutoNumbered;
    }
    
    public boolean isPulsePredicate()
    {
        return _pulse;
    }
    
    /**
     * Example output: PredicateSignature(p) { keys: {a, b}, values: {c}}.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("PredicateSignature(");
        result.append(getQualifiedName());
        result.append(") { ");
        result.append("keys: {");
        boolean seen=false;
        for (String key : _keyArgs) {
            if (!seen)
                seen = true;
            else
                result.append(", ");
                        
            result.append(key);
        }
        
        seen = false;
        result.append("}, values: {");
        for (String val : _valueArgs) {
            if (!seen)
                seen = true;
            else
                result.append(", ");
            
            result.append(val);
        }
        result.append("}}");
        return result.toString();
    }

    @Override
    public int hashCode()
    {
        return getQualifiedName().hashCode();
    }

    @Override
    public boolean equals(Object that)
    {
        if (this == that)
            return true;

        if (that instanceof PredicateSignature)
        {
            return ((PredicateSignature) that).getQualifiedName().equals(getQualifiedName());
        }

        // A String holding the same qualified name also compares equal here.
        return getQualifiedName().equals(that);
    }
}
