// Stand-in for ARouter (com.alibaba.android.arouter.facade.annotation.Route): kept at runtime so
// the stand-in ARouter finds routed classes by scanning the class path.
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {
    String path();
}
