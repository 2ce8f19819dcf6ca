package qualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

//The queue that carries the persistences' requests to other nodes
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistenceQueue {
}
