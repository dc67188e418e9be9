/*
 * Wraps a Class and one Method looked up on it, so a reflective call can be built in one chain.
 * Every reflection failure is rethrown as an IllegalStateException with the original as its cause.
 */
package unnamed;

import java.lang.reflect.Method;

/** Reflection in one chain: forName(class).findMethod(name, types).invoke(target, args). */
public class ReflectUtils {
    private final Class<?> type;
    private Method method;

    private ReflectUtils(Class<?> type) {
        this.type = type;
    }

    public static ReflectUtils forName(String className) {
        try {
            return new ReflectUtils(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ReflectUtils findMethod(String name, Class<?>[] parameterTypes) {
        try {
            // getDeclaredMethod finds only methods declared on this class itself, not inherited
            // ones. setAccessible lets private ones be called.
            method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return this;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * findMethod must run first, or method is null. An exception thrown by the called method also
     * arrives wrapped, through InvocationTargetException.
     */
    public Object invoke(Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
