package com.game.core;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric loads no javax.* class into its sandbox, but this port's javax.microedition
 * classes extend and call Android: this runner has the sandbox load them too.
 */
public class J2meTestRunner extends RobolectricTestRunner {
	public J2meTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Wraps the configuration Robolectric builds for each test method.
		return new Acquiring(super.createClassLoaderConfig(method));
	}

	static class Acquiring extends InstrumentationConfiguration {
		@SuppressWarnings("unchecked")
		Acquiring(InstrumentationConfiguration c) {
			// The constructor needs every field, so each is copied from the built configuration by
			// reflection. A field that is not found makes get throw IllegalStateException.
			super((Map<String, String>) get(c, "classNameTranslations"), (Collection) get(c, "interceptedMethods"),
					(Collection<String>) get(c, "instrumentedPackages"), (Collection<String>) get(c, "instrumentedClasses"),
					(Collection<String>) get(c, "classesToNotAcquire"), (Collection<String>) get(c, "packagesToNotAcquire"),
					(Collection<String>) get(c, "classesToNotInstrument"), (Collection<String>) get(c, "packagesToNotInstrument"),
					(String) get(c, "classesToNotInstrumentRegex"));
		}

		@Override
		public boolean shouldAcquire(String name) {
			// && binds before ||. javax.microedition.khronos is left to Robolectric's own rules.
			return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
					|| super.shouldAcquire(name);
		}

		private static Object get(InstrumentationConfiguration c, String field) {
			try {
				Field f = InstrumentationConfiguration.class.getDeclaredField(field);
				// The fields are private.
				f.setAccessible(true);
				return f.get(c);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
