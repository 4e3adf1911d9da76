package org.apache.sqoop.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;

/**
 * Fills a configuration class from forms. Each public field of the class is a form, filled from
 * the form of the same name; each public field of a form takes the input of the same name,
 * converted to the field's type (text, number, boolean or enum constant).
 */
public class ConfigUtils {

  public static Object fromConfigs(List<MConfig> configs, Class<?> klass) {
    try {
      Object instance = klass.newInstance();
      for (Field formField : klass.getFields()) {
        if (Modifier.isStatic(formField.getModifiers())) {
          continue;
        }
        Object form = formField.getType().newInstance();
        for (MConfig config : configs) {
          if (config.getName().equals(formField.getName())) {
            fill(form, config);
          }
        }
        formField.set(instance, form);
      }
      return instance;
    } catch (ReflectiveOperationException e) {
      throw new SqoopException(CoreError.CORE_0001, klass.getName(), e);
    }
  }

  private static void fill(Object form, MConfig config) throws IllegalAccessException {
    for (Field field : form.getClass().getFields()) {
      String value = config.getInputs().get(field.getName());
      if (value != null && !Modifier.isStatic(field.getModifiers())) {
        field.set(form, convert(field.getType(), value));
      }
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object convert(Class<?> type, String value) {
    if (type == String.class) {
      return value;
    } else if (type == Integer.class || type == int.class) {
      return Integer.valueOf(value.trim());
    } else if (type == Long.class || type == long.class) {
      return Long.valueOf(value.trim());
    } else if (type == Boolean.class || type == boolean.class) {
      return Boolean.valueOf(value.trim());
    } else if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, value.trim());
    }
    throw new SqoopException(CoreError.CORE_0001, "unsupported input type " + type.getName());
  }

  private ConfigUtils() {
  }
}
