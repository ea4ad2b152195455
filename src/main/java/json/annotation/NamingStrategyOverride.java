/*
 * Runtime-visible Jackson annotation that names a PropertyNamingStrategy class for a type, or for
 * an annotation that carries it in turn.
 */
package json.annotation;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies naming strategy to use for the annotated type.
 */
@com.fasterxml.jackson.annotation.JacksonAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface NamingStrategyOverride
{
    // The default is the PropertyNamingStrategy base class itself, so a bare use names no
    // subclass.
    public Class<? extends PropertyNamingStrategy> value()
        default PropertyNamingStrategy.class;
}
