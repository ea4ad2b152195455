/*
 * Holds annotations keyed by annotation type, and the Annotations lookups read from that map. The
 * map is created lazily on the first put, and a null map reads as empty everywhere. merge combines
 * two maps with the first argument taking precedence, while put, addAnnotation and addIfAbsent add
 * single entries.
 */
package annotations;

import util.Annotations;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;

public final class AnnotationMap implements Annotations {
    public HashMap<Class<?>, Annotation> annotations;

    public AnnotationMap() {
    }

    public AnnotationMap(HashMap<Class<?>, Annotation> annotations) {
        this.annotations = annotations;
    }

    /**
     * Returns one argument unchanged when the other is null or empty, so the result may be shared
     * with an input; if primary is empty, the secondary is returned even when it is null. For
     * example, primary {A:a1} and secondary {A:a2, B:b} give a new map {A:a1, B:b}.
     */
    public static AnnotationMap merge(AnnotationMap primary, AnnotationMap secondary) {
        if (primary != null && primary.annotations != null && !primary.annotations.isEmpty()) {
            if (secondary != null && secondary.annotations != null && !secondary.annotations.isEmpty()) {
                HashMap<Class<?>, Annotation> annotations = new HashMap<>();

                // primary entries are put last so they win over secondary ones
                for (Annotation a : secondary.annotations.values()) {
                    annotations.put(a.annotationType(), a);
                }

                for (Annotation a2 : primary.annotations.values()) {
                    annotations.put(a2.annotationType(), a2);
                }

                return new AnnotationMap(annotations);
            } else {
                return primary;
            }
        } else {
            return secondary;
        }
    }

    /**
     * The given key is stored as is and not compared with ann.annotationType(), whereas put always
     * keys by annotationType().
     */
    public static AnnotationMap of(Class<?> key, Annotation ann) {
        HashMap<Class<?>, Annotation> annotations = new HashMap<>(4);
        annotations.put(key, ann);
        return new AnnotationMap(annotations);
    }

    /**
     * Replaces any annotation of the same type and returns true unless the replaced one equals
     * ann, so the result is true exactly when the stored content changed.
     */
    public final boolean put(Annotation ann) {
        if (this.annotations == null) {
            this.annotations = new HashMap<>();
        }

        Annotation prev = this.annotations.put(ann.annotationType(), ann);
        return prev == null || !prev.equals(ann);
    }

    public boolean addAnnotation(Annotation ann) {
        return this.put(ann);
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> cls) {
        return this.annotations == null ? null : (A) annotations.get(cls);
    }

    @Override
    public boolean hasAnnotation(Class<?> annoClass) {
        return this.annotations == null ? false : this.annotations.containsKey(annoClass);
    }

    @Override
    public boolean hasAnyAnnotation(Class<? extends Annotation>[] types) {
        if (this.annotations != null) {
            int i = 0;

            // Returns at the first type found; an empty array yields false.
            for (int len = types.length; i < len; ++i) {
                if (this.annotations.containsKey(types[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike put, this never replaces an existing entry of the same type and returns false even if
     * the stored annotation differs.
     */
    public boolean addIfAbsent(Annotation ann) {
        if (this.annotations != null && this.annotations.containsKey(ann.annotationType())) {
            return false;
        } else {
            this.put(ann);
            return true;
        }
    }

    public Iterable<Annotation> getAnnotations() {
        return (this.annotations != null && this.annotations.size() != 0 ? (this.annotations.values()) : Collections.emptyList());
    }

    public int size() {
        return this.annotations == null ? 0 : this.annotations.size();
    }

    public String toString() {
        return this.annotations == null ? "[null]" : this.annotations.toString();
    }
}
