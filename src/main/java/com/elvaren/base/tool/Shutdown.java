/*
 * Keeps the objects registered for release and calls destroy() on each of them once, in
 * registration order, from a JVM shutdown hook installed when the class first loads.
 */
package com.elvaren.base.tool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 登记需要在进程退出时释放的对象, 退出时对每个对象调用 destroy()。
 */
public final class Shutdown {

    /**
     * Guarded by its own monitor; the LinkedHashSet keeps registration order and ignores
     * duplicates.
     */
    private static final Set<Destroyable> _Objects = new LinkedHashSet<Destroyable>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
            @Override
            public void run() {
                ArrayList<Destroyable> objects;
                synchronized (_Objects) {
                    // Copied and cleared under the lock so destroy() runs outside it; objects
                    // registered after this copy are not destroyed.
                    objects = new ArrayList<Destroyable>(_Objects);
                    _Objects.clear();
                }
                for (Destroyable obj : objects) {
                    // One failing object must not stop the others from being destroyed.
                    try {
                        obj.destroy();
                    } catch (Exception e) {
                        Misc._Logger.warn(e.toString(), e);
                    }
                }
            }
        });
    }

    private Shutdown() {
    }

    /**
     * Registering the same object again has no effect.
     */
    public static void register(Destroyable obj) {
        synchronized (_Objects) {
            _Objects.add(obj);
        }
    }
}
