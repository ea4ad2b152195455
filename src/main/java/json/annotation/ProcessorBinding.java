/*
 * Runtime-visible Jackson annotation that names a TypeIdResolver class for a type, or for another
 * annotation that carries it.
 */
package json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a {@link com.fasterxml.jackson.databind.jsontype.TypeIdResolver} implementation to the annotated type.
 */
@com.fasterxml.jackson.annotation.JacksonAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface ProcessorBinding {
	// This is required and has no default, so every use must name a resolver class.
	public Class<? extends com.fasterxml.jackson.databind.jsontype.TypeIdResolver> value();
}
