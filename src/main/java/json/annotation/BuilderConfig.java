package json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration for builder classes: name of the build method and
 * prefix of the "with" methods.
 */
@com.fasterxml.jackson.annotation.JacksonAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface BuilderConfig {
	/**
	 * Default prefix used by "with" methods.
	 */
	public final static String DEFAULT_WITH_PREFIX = "with";

	/**
	 * Default name of the build method.
	 */
	public final static String DEFAULT_BUILD_METHOD_NAME = "build";

	/**
	 * Prefix to use for "with" methods.
	 */
	public String withPrefix() default DEFAULT_WITH_PREFIX;

	/**
	 * Name of the build method.
	 */
	public String buildMethodName() default DEFAULT_BUILD_METHOD_NAME;

	/**
	 * Immutable container class for encapsulating information declared
	 * via {@link BuilderConfig}.
	 */
	public static class BuilderSettings {
		/**
		 * Both fields are set once in the constructor. Nulls are stored unchecked.
		 */
		public final String withPrefix, buildMethodName;

		public BuilderSettings(BuilderConfig config) {
			// The two-argument constructor takes buildMethodName first, the reverse of the field
			// order. Since both arguments are String, swapping them compiles and silently mixes
			// the settings up.
			this(config.buildMethodName(), config.withPrefix());
		}

		public BuilderSettings(String buildMethodName, String withPrefix) {
			this.buildMethodName = buildMethodName;
			this.withPrefix = withPrefix;
		}
	}
}
