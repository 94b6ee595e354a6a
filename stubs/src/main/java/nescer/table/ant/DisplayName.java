package nescer.table.ant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement of the outside nescer.table library: the title of an entity field's column in a
 * table model, and whether its cell can be edited.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DisplayName {

  String displayName();

  boolean edit() default true;
}
