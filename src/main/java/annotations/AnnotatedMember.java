/*
 * Abstract view of a reflected, annotated member. Subclasses supply the modifiers, name, types and
 * annotation lookups, and the base class derives visibility and static-ness from the modifier
 * bits.
 */
package annotations;

import com.fasterxml.jackson.databind.JavaType;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;

public abstract class AnnotatedMember {
    /**
     * Both checks test bits of getModifiers() with java.lang.reflect.Modifier, so each is correct
     * only if the subclass returns the real modifier flags.
     */
    public boolean isPublic() {
        return Modifier.isPublic(this.getModifiers());
    }

    public boolean isStatic() {
        return Modifier.isStatic(this.getModifiers());
    }

    @Deprecated
    public abstract Iterable<Annotation> getAnnotations();
    public abstract boolean hasAnnotation(Class<?> annotationClass);

    public abstract boolean hasAnyAnnotation(Class<? extends Annotation>[] annotationClasses);
    public abstract <A extends Annotation> A getAnnotation(Class<A> annotationClass);
    public abstract int getModifiers();
    public abstract String getName();
    public abstract Class<?> getRawType();
    public abstract JavaType getJavaType();
    public abstract AnnotatedElement getAnnotatedElement();

    @Override
    public abstract String toString();
    @Override
    public abstract int hashCode();
    @Override
    public abstract boolean equals(Object o);
}
