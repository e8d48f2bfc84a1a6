package com.quatator.factory;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;

/**
 * Creates objects from class names, either given directly or read from an application property.
 */
public final class GenericFactory {

    private GenericFactory() {
    }

    /**
     * Creates the class named by the property, or the default class when the property is not set.
     *
     * @param propertyName the application property holding a class name
     * @param classNameDefault the class to create when the property is not set
     * @return a new instance, made with the no-argument constructor
     * @throws APException when the class cannot be created
     */
    public static <T> T create(final String propertyName, final String classNameDefault) throws APException {
        // Passes true so the value read is taken as the class name; with no arguments, only a
        // public no-argument constructor can match.
        return create(AppProperties.getAppProperties().getStringProperty(propertyName, classNameDefault), true);
    }

    /**
     * Creates the named class with its no-argument constructor.
     */
    public static <T> T create(final String className) throws APException {
        // The empty argument list means only a public no-argument constructor matches.
        return create(className, true);
    }

    /**
     * Creates an object with the constructor that takes the given arguments.
     *
     * @param name a class name, or when isClassName is false the application property holding one
     * @param isClassName whether name is the class name itself
     * @param arguments the constructor arguments
     * @return the new instance
     * @throws APException when the class is unknown, has no matching constructor or its constructor fails
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(final String name, final boolean isClassName, final Object... arguments)
            throws APException {
        // When name is a property that is not set, className is null and APException is thrown
        // below.
        String className = isClassName ? name : AppProperties.getAppProperties().getStringProperty(name);
        if (className == null) {
            throw new APException("No class name is configured under '" + name + "'");
        }
        try {
            // Trimmed so whitespace around a property value does not break the lookup.
            // Class.forName also initialises the class.
            Class<?> type = Class.forName(className.trim());
            // Only public constructors are searched, and the first one that accepts wins.
            // getConstructors has no fixed order, so when two overloads both accept, which one is
            // used is not fixed.
            for (Constructor<?> constructor : type.getConstructors()) {
                if (accepts(constructor.getParameterTypes(), arguments)) {
                    return (T) constructor.newInstance(arguments);
                }
            }
            throw new APException("Class " + className + " has no public constructor for " + arguments.length + " argument(s)");
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new APException("Unable to create an instance of " + className, exception);
        }
    }

    private static boolean accepts(final Class<?>[] parameterTypes, final Object[] arguments) {
        if (parameterTypes.length != arguments.length) {
            return false;
        }
        for (int ix = 0; ix < arguments.length; ix++) {
            // A null argument matches any parameter type. A boxed value never passes isInstance
            // for a primitive parameter, so it cannot match one.
            if (arguments[ix] != null && !parameterTypes[ix].isInstance(arguments[ix])) {
                return false;
            }
        }
        return true;
    }
}
