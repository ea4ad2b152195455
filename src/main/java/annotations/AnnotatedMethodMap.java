/*
 * Wraps a map from MemberKey to Jackson AnnotatedMethod so callers can look methods up by name and
 * parameter types or by a reflected Method, and iterate or count them.
 */
package annotations;

import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.MemberKey;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class AnnotatedMethodMap implements Iterable<AnnotatedMethod> {
    /**
     * Stays null after the no-argument constructor; every method then treats the map as empty and
     * returns null, an empty iterator or 0.
     */
    public Map<MemberKey, AnnotatedMethod> methods;

    public AnnotatedMethodMap() {
    }

    public AnnotatedMethodMap(Map<MemberKey, AnnotatedMethod> methods) {
        this.methods = methods;
    }

    public AnnotatedMethod findMethod(String name, Class<?>[] paramTypes) {
        // Both finders build a MemberKey and rely on its equality to match map keys.
        return this.methods == null ? null : this.methods.get(new MemberKey(name, paramTypes));
    }

    public AnnotatedMethod findMethodByReflection(Method method) {
        return this.methods == null ? null : this.methods.get(new MemberKey(method));
    }

    public Iterator<AnnotatedMethod> iterator() {
        return this.methods != null ? this.methods.values().iterator() : Collections.emptyIterator();
    }

    public int size() {
        return this.methods != null ? this.methods.size() : 0;
    }
}
