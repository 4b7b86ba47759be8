package proguard;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Shrinker marker: keeps what it marks as it is. */
@Retention(RetentionPolicy.CLASS)
public @interface KeepLib {
}
