// Stand-in for the maker's nuts library (not served by any registry): creates the calling
// @NAppDefinition class and calls its @NAppRunner method.
package net.obnevex.nuts.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.obnevex.nuts.util.NExceptions;

public class NAppBuilder {
    private final Class<?> appClass;

    private NAppBuilder(Class<?> appClass) {
        this.appClass = appClass;
    }

    public static NAppBuilder of(String[] args) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        if (!caller.isAnnotationPresent(NAppDefinition.class)) {
            throw new IllegalStateException(caller.getName() + " is not annotated with @NAppDefinition");
        }
        return new NAppBuilder(caller);
    }

    public void run() {
        try {
            Object app = appClass.getDeclaredConstructor().newInstance();
            for (Method m : appClass.getMethods()) {
                if (m.isAnnotationPresent(NAppRunner.class)) {
                    m.invoke(app);
                    return;
                }
            }
            throw new IllegalStateException(appClass.getName() + " has no @NAppRunner method");
        } catch (InvocationTargetException e) {
            throw NExceptions.ofUncheckedException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw NExceptions.ofUncheckedException(e);
        }
    }
}
