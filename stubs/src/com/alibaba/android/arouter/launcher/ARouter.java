// Stand-in for ARouter (com.alibaba.android.arouter.launcher.ARouter): init scans the app's classes
// (packages com.mivivex and com.velneren on the class path) for @Route providers, since no dex scan
// is possible here; providers are created and init'ed once, on first navigation.
package com.alibaba.android.arouter.launcher;

import android.app.Application;
import android.content.Context;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.template.IProvider;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ARouter {
    private static final String[] PACKAGES = {"com/mivivex", "com/velneren"};
    private static final String ROUTE = "L" + Route.class.getName().replace('.', '/') + ";";
    private static final ARouter instance = new ARouter();
    private static final Map<String, Class<?>> routes = new HashMap<>();
    private static final Map<Class<?>, IProvider> providers = new HashMap<>();
    private static Context context;

    public static synchronized void init(Application application) {
        context = application;
        ClassLoader loader = ARouter.class.getClassLoader();
        try {
            for (String pkg : PACKAGES) {
                Enumeration<URL> urls = loader.getResources(pkg);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (!e.getName().startsWith(pkg) || !e.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                register(loader, e.getName(), in.readAllBytes());
                            }
                        }
                    } else if (url.getProtocol().equals("file")) {
                        Path root = Paths.get(url.toURI());
                        List<Path> files;
                        try (Stream<Path> s = Files.walk(root)) {
                            files = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
                        }
                        for (Path p : files) {
                            register(loader, pkg + "/" + root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | ClassNotFoundException e) {
            throw new RuntimeException("ARouter init failed", e);
        }
    }

    private static void register(ClassLoader loader, String entry, byte[] bytes) throws ClassNotFoundException {
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(ROUTE)) return;
        Class<?> c = Class.forName(entry.substring(0, entry.length() - 6).replace('/', '.'), false, loader);
        Route route = c.getAnnotation(Route.class);
        if (route != null) routes.put(route.path(), c);
    }

    /**
     * Works before init too, where routes are simply empty and navigation gives null; the
     * library's getInstance throws when init has not been called.
     */
    public static ARouter getInstance() {
        return instance;
    }

    /** Runs the generated `<Class>$$ARouter$$Autowired` injector on the target. */
    public void inject(Object thiz) {
        try {
            Class<?> c = Class.forName(thiz.getClass().getName() + "$$ARouter$$Autowired", true, thiz.getClass().getClassLoader());
            ((ISyringe) c.getDeclaredConstructor().newInstance()).inject(thiz);
        } catch (ReflectiveOperationException e) {
            // A target with no generated injector class throws here, unlike the library's
            // autowired service, which skips such a class.
            throw new RuntimeException(e);
        }
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    public Object navigation(Postcard postcard) {
        Class<?> c = routes.get(postcard.getPath());
        return c == null ? null : provider(c);
    }

    @SuppressWarnings("unchecked")
    public <T> T navigation(Class<? extends T> service) {
        // Returns the first routed class assignable to the service in HashMap order, so with
        // several implementations which one comes back is unspecified; the library looks the
        // provider up by the service's class name.
        for (Class<?> c : routes.values()) {
            if (service.isAssignableFrom(c)) return (T) provider(c);
        }
        return null;
    }

    private static synchronized IProvider provider(Class<?> c) {
        IProvider provider = providers.get(c);
        if (provider == null) {
            try {
                provider = (IProvider) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            provider.init(context);
            providers.put(c, provider);
        }
        return provider;
    }
}
