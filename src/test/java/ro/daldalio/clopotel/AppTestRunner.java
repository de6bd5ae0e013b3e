package ro.daldalio.clopotel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Robolectric, with the app's Apache http jars taken as they are instead of android-all's older copies, and the server stand-in shared as it is. */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("storyserver.").build();
	}

	/** Each test is a new app process: receivers that earlier tests' activities registered are gone. */
	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		Field instance = sandbox.getRobolectricClassLoader()
				.loadClass("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
