// Stand-in for the host SDK: marks a member the SDK no longer recommends.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkDeprecated {
}
