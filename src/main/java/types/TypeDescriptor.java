/*
 * Describes a Java type through abstract queries for its raw class, owner and root type, element
 * type, kind and modifier flags, and type arguments and argument names by index. Subclasses supply
 * each answer. The base class derives only hasOwner, from getOwner, and gives getDeclaringClass a
 * fixed result.
 */
package types;

public abstract class TypeDescriptor {

    public abstract Class<?> getRawClass();

    public abstract TypeDescriptor getRootType();

    public abstract TypeDescriptor getOwner();

    public boolean hasOwner(){
        return getOwner() != null;
    }

    public abstract boolean isNested();

    public abstract boolean isInterface();

    public abstract boolean isPrimitive();

    public abstract boolean isArray();

    public abstract boolean isAssignableFrom(Class<?> other);

    public abstract boolean isEnum();

    public abstract boolean isAnnotation();

    public abstract boolean isSynthetic();

    public abstract boolean isRecord();

    public abstract boolean isSealed();

    public abstract boolean isFinal();

    public abstract boolean isAbstract();

    public abstract boolean isStatic();

    public abstract TypeDescriptor getElementType();

    public abstract int getTypeArgumentCount();

    public abstract TypeDescriptor getTypeArgument(int index);

    public abstract String getArgumentLabel();

    public abstract String getArgumentName(int index);

    @Deprecated
    public Class<?> getDeclaringClass(){
        return null;
    }



}
