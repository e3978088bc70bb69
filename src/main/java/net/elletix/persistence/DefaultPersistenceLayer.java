/*
 * Keeps one PersistenceHandler per interface class and hands callers a dynamic proxy of that
 * interface. Proxy calls go through a replaceable wrapper to the handler and on to the stored
 * object. Because proxies hold the wrapper and not the handler, a proxy obtained before
 * registration, or kept across re-registration, uses whichever handler is registered when it is
 * called. Handlers are registered read-only and become writable in load, and load enforces
 * registration order. modificationOccurred schedules a store for a handler whose key class lies in
 * the given package.
 */
package net.elletix.persistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultPersistenceLayer implements PersistenceLayer {

    /**
     * ein InvocationHandler, auf den ich mich immer beziehen kann
     * 
     * Nur diese bekommt an Proxys übergeben, so kann ich den tatsächlichen
     * handler austauschen
     */
    private static class InvocationHandlerWrapper implements InvocationHandler {

        /**
         * Null until registration; a proxied call before then throws IllegalStateException.
         */
        private InvocationHandler handler;

        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {

            if (handler == null) {
                throw new IllegalStateException("empty InvocationHandler");
            } else {
                return handler.invoke(proxy, method, args);
            }
        }

        public void setHandler(InvocationHandler handler) {
            this.handler = handler;
        }
    }

    private final Map<Class<?>, PersistenceHandler<?>> persistenceHandlers = new HashMap<Class<?>, PersistenceHandler<?>>();
    private final Map<Class<?>, Object> proxies = new HashMap<Class<?>, Object>();
    private final List<Class<?>> handlerOrder = new ArrayList<Class<?>>();
    private final Set<Class<?>> loadedHandlers = new HashSet<Class<?>>();

    @SuppressWarnings("unchecked")
    public <T> T load(Class<T> key) {

        PersistenceHandler<T> persistenceHandler = (PersistenceHandler<T>) persistenceHandlers.get(key);
        if (!isPreviousHandlerLoaded(key)) {
            throw new IllegalStateException(
                    "Previous PersistenceHandler must be loaded before this one ("
                            + key + ")");
        }
        if (persistenceHandler.isPersisted()) {
            persistenceHandler.load();
        }
        // Lifted only here, so changes made through a proxy before load are not written.
        persistenceHandler.setReadOnly(false);
        loadedHandlers.add(key);
        return getStorable(key);
    }

    public void waitForCommit(boolean shutdown) {
        // Iterates in HashMap order, not registration order.
        for (PersistenceHandler<?> handler : persistenceHandlers.values()) {
            handler.waitFor(shutdown);
        }
    }

    public boolean hasBeenPersisted() {
        // An empty layer counts as persisted.
        for (PersistenceHandler<?> handler : persistenceHandlers.values()) {
            if (!handler.isPersisted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * liefert true, wenn der in der Registrierungsreihenfolge vorherige
     * PersistenceHandler bereits geladen wurde
     * 
     * ist der PersistenceHandler der erste oder noch nicht registriert, so
     * wird true zurückgegeben
     */
    private <T> boolean isPreviousHandlerLoaded(Class<T> key) {

        // An unregistered key gives -1 and the first key gives 0; both fall through to true.
        int index = handlerOrder.indexOf(key);
        if (index > 0) {
            Class<?> previous = handlerOrder.get(index - 1);
            return loadedHandlers.contains(previous);
        }
        return true;
    }

    public void setReadOnly(boolean readonly) {
        for (PersistenceHandler<?> handler : persistenceHandlers.values()) {
            handler.setReadOnly(readonly);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getStorable(Class<T> key) {

        // A proxy created here has an empty wrapper until registerPersistenceHandler fills it in.
        if (!proxies.containsKey(key)) {
            T proxy = createProxy(key, new InvocationHandlerWrapper());
            proxies.put(key, proxy);
            return proxy;
        } else {
            return (T) proxies.get(key);
        }

    }

    @SuppressWarnings("unchecked")
    private <RETURNTYPE> RETURNTYPE createProxy(Class<RETURNTYPE> interfaceClass, InvocationHandler iHandler) {

        // key must be an interface; Proxy.getProxyClass rejects a class with
        // IllegalArgumentException before the try block is reached.
        Class<?> proxyClass = Proxy.getProxyClass(interfaceClass.getClassLoader(), interfaceClass);
        try {
            // Every reflective failure in building the instance is rethrown unchecked.
            return (RETURNTYPE) proxyClass.getConstructor(
                    InvocationHandler.class).newInstance(iHandler);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-registering a key replaces its handler but keeps its position in the load order and its
     * proxy.
     */
    public <T> void registerPersistenceHandler(Class<T> key, PersistenceHandler<T> handler) {

        persistenceHandlers.put(key, handler);
        if (!handlerOrder.contains(key)) {
            handlerOrder.add(key);
        }
        if (!proxies.containsKey(key)) {
            InvocationHandlerWrapper iHandler = new InvocationHandlerWrapper();
            iHandler.setHandler(handler);
            proxies.put(key, createProxy(key, iHandler));

        } else {
            // The cast holds because every proxy in this map was built with an
            // InvocationHandlerWrapper.
            InvocationHandlerWrapper iHandler = (InvocationHandlerWrapper) Proxy.getInvocationHandler(proxies.get(key));
            iHandler.setHandler(handler);
        }
        // Keeps the handler from writing until load has read the existing data.
        handler.setReadOnly(true);
    }

    @Override
    public <T> DataStore getStorage(Class<T> key) {
        return persistenceHandlers.get(key).getDataStore();
    }

    @Override
    public void modificationOccurred(Package aPackage) {
        // Keys match only on exact package equality. The loop stops at the first match, so when
        // several registered classes share a package only the one HashMap iteration reaches first
        // is scheduled.
        for (Map.Entry<Class<?>, PersistenceHandler<?>> entry : persistenceHandlers.entrySet()) {
            if(entry.getKey().getPackage().equals(aPackage)){
                entry.getValue().scheduleStoring();
                break;
            }
        }
    }
    
    @Override
    public void reset() {
        // Proxies already handed out keep their wrapper and old handler; later getStorable calls
        // build new ones.
        persistenceHandlers.clear();
        proxies.clear();
        loadedHandlers.clear();
        handlerOrder.clear();
    }
}
