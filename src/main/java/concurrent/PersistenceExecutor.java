package concurrent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

//The executor that the persistences finish their combined futures on
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistenceExecutor {
}
