/*
 * Runtime-visible Jackson annotation that names a ValueInstantiator class for a type. It can also
 * be placed on another annotation, which then carries the binding.
 */
package json.annotation;

import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a custom {@link ValueInstantiator} to the annotated type.
 */
@com.fasterxml.jackson.annotation.JacksonAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface InstantiatorBinding {
	// This is required and has no default, so every use must name a class.
	public Class<? extends ValueInstantiator> value();
}
