package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host platform: marks a member the platform's SDK has deprecated; it changes no behaviour. */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SdkDeprecated {
}
