package util;

import java.lang.annotation.Annotation;

/**
 * Read access to a set of annotations, one per annotation type (implemented by
 * annotations.AnnotationMap).
 */
public interface Annotations {
    <A extends Annotation> A getAnnotation(Class<A> cls);

    boolean hasAnnotation(Class<?> cls);

    boolean hasAnyAnnotation(Class<? extends Annotation>[] types);

    int size();
}
