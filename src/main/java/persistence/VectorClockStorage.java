package persistence;

import java.util.concurrent.ConcurrentHashMap;

import scope.PersistenceSingleton;
import vectorclock.VectorClock;

//This node's vector clocks by key
@PersistenceSingleton
public class VectorClockStorage extends ConcurrentHashMap<String, VectorClock> {
}
