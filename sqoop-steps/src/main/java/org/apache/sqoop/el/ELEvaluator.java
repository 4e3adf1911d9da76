package org.apache.sqoop.el;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jakarta.el.ELManager;
import jakarta.el.ExpressionFactory;

/**
 * Evaluates "${...}" expressions (Jakarta Expression Language 4) with the variables set in its context
 * and the functions added from classes, called without a prefix: ${trim(name)}.
 */
public class ELEvaluator {

  /**
   * The variables of the expressions.
   */
  public class Context {

    /**
     * The expressions read the object bound here by name, so a mutable holder gives each
     * evaluation its current value.
     */
    public void setVariable(String name, Object value) {
      manager.defineBean(name, value);
    }
  }

  private final ELManager manager = new ELManager();
  private final ExpressionFactory factory = ELManager.getExpressionFactory();
  private final Context context = new Context();

  public Context getContext() {
    return context;
  }

  /**
   * Adds every public static method of the class as a function of its own name.
   */
  public void addFunctions(String className) {
    Class<?> klass;
    try {
      klass = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("No function class " + className, e);
    }
    for (Method method : klass.getMethods()) {
      if (Modifier.isStatic(method.getModifiers())) {
        manager.mapFunction("", method.getName(), method);
      }
    }
  }

  public <T> T evaluate(String expr, Class<T> type) throws Exception {
    Object value = factory.createValueExpression(manager.getELContext(), expr, type).getValue(manager.getELContext());
    return type.cast(value);
  }
}
