package org.apache.sqoop.classification;

import java.lang.annotation.Documented;

/**
 * Marks who may use a class.
 */
public class InterfaceAudience {

  /** Open to any user. */
  @Documented
  public @interface Public {
  }

  private InterfaceAudience() {
  }
}
