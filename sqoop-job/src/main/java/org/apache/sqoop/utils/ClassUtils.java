package org.apache.sqoop.utils;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;

/**
 * Loads and instantiates classes by name.
 */
public final class ClassUtils {

  private static final Logger LOG = Logger.getLogger(ClassUtils.class);

  /** The class of that name, or null when there is none. */
  public static Class<?> loadClass(String className) {
    if (className == null) {
      return null;
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try {
      return Class.forName(className, true, loader == null ? ClassUtils.class.getClassLoader() : loader);
    } catch (ClassNotFoundException e) {
      LOG.debug("Class not found: " + className);
      return null;
    }
  }

  /** A new instance of the class of that name (no-arg constructor), or null when there is none. */
  public static Object instantiate(String className) {
    Class<?> klass = loadClass(className);
    if (klass == null) {
      return null;
    }
    try {
      return klass.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new SqoopException(CoreError.CORE_0001, "Can't instantiate " + className, e);
    }
  }

  private ClassUtils() {
  }
}
