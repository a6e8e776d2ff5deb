/*
 * Stand-in for the device: a Robolectric runner whose ByteBuffer.allocateDirect, called from project
 * code, gives buffers laid out as ART's direct buffers are: backed by an array of capacity + 7
 * bytes, so that array() works (the services call it) and isDirect() is true.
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
        all.add(new IsDirectInterceptor());
        return all;
    }
    /** ART aligns a direct buffer inside an array 7 bytes longer than its capacity. */
    private static final int ART_SLACK = 7;
    public static ByteBuffer allocateDirect(int capacity) {
        // Unlike allocateDirect on a desktop JVM, the buffer sits in a heap array, so hasArray()
        // is true.
        return ByteBuffer.wrap(new byte[capacity + ART_SLACK], 0, capacity).slice();
    }
    public static boolean isDirect(ByteBuffer buffer) {
        // Unlike ByteBuffer.isDirect, any heap buffer whose array is exactly 7 bytes longer than
        // its capacity counts as direct here.
        return buffer.isDirect() || buffer.hasArray() && buffer.array().length == buffer.capacity() + ART_SLACK;
    }
    public static class DirectBufferInterceptor extends Interceptor {
        public DirectBufferInterceptor() { super(new MethodRef("java.nio.ByteBuffer", "allocateDirect")); }
        @Override public Function<Object, Object> handle(MethodSignature s) {
            return (theClass, value, params) -> allocateDirect((Integer) params[0]);
        }
        @Override public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(DeviceRunner.class, "allocateDirect", MethodType.methodType(ByteBuffer.class, int.class));
        }
    }
    public static class IsDirectInterceptor extends Interceptor {
        public IsDirectInterceptor() { super(new MethodRef("java.nio.ByteBuffer", "isDirect")); }
        @Override public Function<Object, Object> handle(MethodSignature s) {
            return (theClass, value, params) -> isDirect((ByteBuffer) value);
        }
        @Override public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(DeviceRunner.class, "isDirect", MethodType.methodType(boolean.class, ByteBuffer.class));
        }
    }
}
