/*
 * Stand-in maker for the host's interfaces (Eclipse workbench, CDT model): an object of the
 * interface that answers the named methods and refuses any other call.
 */
package org.elvotro.cdt.lsb.stubs;

import java.lang.reflect.Proxy;
import java.util.Map;

public final class StandIn {
  public interface Answer {
    Object answer(Object[] args) throws Exception;
  }

  private StandIn() {
  }

  public static <T> T of(Class<T> type, Map<String, Answer> answers) {
    Object standIn = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      Answer answer = answers.get(method.getName());
      if (answer != null) {
        return answer.answer(args);
      }
      switch (method.getName()) {
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return type.getSimpleName() + " stand-in";
      default:
        throw new UnsupportedOperationException(method.getName());
      }
    });
    return type.cast(standIn);
  }
}
