/*
 * Static entry point that holds the Application for framework code needing a context, creates
 * bindings and reads singletons from the shared container.
 */
package net.duohuo.dhroid.ioc;

import android.app.Application;

public class Ioc {

    private static Application application;

    public static void initApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Instance bind(Class<?> clazz) {
        return new Instance(clazz);
    }

    public static <T> T get(Class<T> clazz) {
        return IocContainer.getShare().get(clazz);
    }
}
