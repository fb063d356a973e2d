package org.norvanex.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches AppActivity the way Android does, in what stands for a new process: the static state of
 * the project's classes and of the stand-ins is cleared first, as the sandbox keeps it between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppActivityTestCase {

    private static final List<String> PROCESS_STATE = List.of("org/norvanex/", "org/cocos2dx/", "com/elmeren/",
            "com/google/android/gms/", "com/google/firebase/", "com/google/android/play/", "com/android/billingclient/",
            "com/facebook/", "com/appsflyer/", "com/braze/", "io/didomi/", "com/sendbird/android/", "com/helpshift/");

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startFreshProcess() throws Exception {
        Path classes = Paths.get(AppActivity.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class") && PROCESS_STATE.stream().anyMatch(name::startsWith)) {
                    clearStatics(Class.forName(name.replace('/', '.').replace(".class", ""), false,
                            getClass().getClassLoader()));
                }
            }
        }
    }

    private static void clearStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                Class<?> t = field.getType();
                field.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                        : t == long.class ? (Object) 0L : t == double.class ? (Object) 0d
                        : t == float.class ? (Object) 0f : t == char.class ? (Object) '\0'
                        : t == byte.class ? (Object) (byte) 0 : t == short.class ? (Object) (short) 0 : (Object) 0);
            }
        }
    }

    protected AppActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected AppActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what the code posted to the main looper, which also stands for the GL thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
