// Stand-in for the Crosswalk renderer (org.xwalk.core), which no package registry serves:
// the annotation that marks the methods of an object added with XWalkView.addJavascriptInterface
// that page script may call.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
