package com.oracle.weblogic.rcm.framework.core;

import java.util.function.Consumer;

/**
 * A {@link Consumer} whose body may throw a checked {@link Exception}. 
 * Any exception thrown by {@link #acceptThrows(Object)} is wrapped in a
 * {@link RuntimeException} by {@link Consumer#accept(Object)}.
 * 
 * @param <T>
 */
@FunctionalInterface
interface ThrowingConsumer<T> extends Consumer<T> {

  /**
   * A checked exception from acceptThrows is rethrown as the cause of a RuntimeException, so this
   * type can be used wherever a plain Consumer is expected.
   */
  @Override
  default void accept(T elem) {
    try {
      acceptThrows(elem);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  void acceptThrows(T elem) throws Exception;
}
