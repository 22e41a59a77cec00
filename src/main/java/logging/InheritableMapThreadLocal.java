/*
 * Thread-local map that a new child thread receives as its own HashMap copy, so later puts in
 * parent or child stay separate; a null parent value stays null.
 */
package logging;

import java.util.HashMap;
import java.util.Map;

/**
 * A InheritableThreadLocal based on Map (HashMap), supporting values heritage.
 *
 */
public final class InheritableMapThreadLocal extends InheritableThreadLocal {

    @Override
    public final Object childValue(Object parentValue) {
        Map<String, Object> map = (Map<String, Object>) parentValue;
        if (map == null) {
            return null;
        } else {
            return new HashMap<String, Object>(map);
        }
    }
}
