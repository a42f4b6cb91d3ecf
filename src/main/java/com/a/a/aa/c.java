/*
 * Inheritable thread-local holding a string map; each child thread starts with its own copy of the
 * parent's map, or null.
 */
package com.a.a.aa;

import java.util.HashMap;

public class c extends InheritableThreadLocal {
  protected HashMap<String,String> b(HashMap<String,String> inheritableThreadLocalMap) {
     return inheritableThreadLocalMap == null ? null : new HashMap<String,String>(inheritableThreadLocalMap);
  }

  @Override
  protected Object childValue(Object parentValue) {
    return b((HashMap<String,String>) parentValue);
  }
}
