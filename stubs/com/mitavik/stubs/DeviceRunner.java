/*
 * Stand-in for the device: a Robolectric runner whose ByteBuffer.allocateDirect, called from project
 * code, gives array-backed buffers as ART does (the services call array() on them).
 */
package com.mitavik.stubs;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;
public class DeviceRunner extends RobolectricTestRunner {
    public DeviceRunner(Class<?> c) throws InitializationError { super(c); }
    @Override protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new DirectBufferInterceptor());
        return all;
    }
    public static class DirectBufferInterceptor extends Interceptor {
        public DirectBufferInterceptor() { super(new MethodRef("java.nio.ByteBuffer", "allocateDirect")); }
        @Override public Function<Object, Object> handle(MethodSignature s) {
            return (theClass, value, params) -> ByteBuffer.allocate((Integer) params[0]);
        }
        @Override public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ByteBuffer.class, "allocate", MethodType.methodType(ByteBuffer.class, int.class));
        }
    }
}
