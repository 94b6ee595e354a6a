package nescer.table.ant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement of the outside nescer.table library: an entity field that stores an enum as its
 * int value, shown and edited as a constant of enumClass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DisplayEnum {

  Class<? extends Enum<?>> enumClass();
}
