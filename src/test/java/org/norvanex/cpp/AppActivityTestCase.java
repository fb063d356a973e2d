/*
 * Gives each test the static state a new process has: the first test snapshots every static field
 * of the compiled classes under the listed package paths, and each later test in the same sandbox
 * writes that snapshot back before launching. launch then builds AppActivity through the full
 * setup lifecycle and runs the main looper, so the activity is resumed and its posted work done
 * before a test's checks.
 */
package org.norvanex.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches AppActivity the way Android does, in what stands for a new process: the static state of
 * the project's classes and of the stand-ins is put back as it was at the start, as the sandbox keeps
 * it between tests.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public abstract class AppActivityTestCase {

    /**
     * Path prefixes, relative to the compiled classes directory, of the classes whose static
     * fields are snapshotted and restored.
     */
    private static final List<String> PROCESS_STATE = List.of("org/norvanex/", "org/cocos2dx/", "com/elmeren/",
            "com/google/android/gms/", "com/google/firebase/", "com/google/android/play/", "com/android/billingclient/",
            "com/facebook/", "com/appsflyer/", "com/braze/", "io/didomi/", "com/sendbird/android/", "com/helpshift/");

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    /** The static state as a new process has it, taken before the first test of this sandbox ran. */
    private static Map<Field, Object> processStart = null;

    @Before
    public void startFreshProcess() throws Exception {
        // The first test only records the snapshot and returns, since it already runs on the state
        // as loaded.
        if (processStart == null) {
            processStart = new HashMap<>();
            for (Field field : staticFields()) {
                Object value = field.get(null);
                // A non-final field is recorded by value and simply reassigned later.
                if (!Modifier.isFinal(field.getModifiers())) {
                    processStart.put(field, value);
                } else if (value instanceof Collection) {
                    processStart.put(field, new ArrayList<>((Collection<?>) value));
                } else if (value instanceof Map) {
                    processStart.put(field, new HashMap<>((Map<?, ?>) value));
                } else if (value instanceof AtomicReference) {
                    processStart.put(field, ((AtomicReference<?>) value).get());
                }
            }
            return;
        }
        // Each case mirrors the snapshot; the AtomicReference case tests the field's type because
        // the stored value is the reference's content, which could itself be a collection, and
        // final collections and maps are cleared and refilled in place.
        for (Map.Entry<Field, Object> entry : processStart.entrySet()) {
            Field field = entry.getKey();
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, entry.getValue());
            } else if (field.getType() == AtomicReference.class) {
                ((AtomicReference<Object>) field.get(null)).set(entry.getValue());
            } else if (entry.getValue() instanceof Collection) {
                Collection<Object> now = (Collection<Object>) field.get(null);
                now.clear();
                now.addAll((Collection<?>) entry.getValue());
            } else {
                Map<Object, Object> now = (Map<Object, Object>) field.get(null);
                now.clear();
                now.putAll((Map<?, ?>) entry.getValue());
            }
        }
    }

    private List<Field> staticFields() throws Exception {
        List<Field> fields = new ArrayList<>();
        // target/classes, four levels above org/norvanex/cpp/AppActivity.class
        Path classes = Paths.get(ClassLoader.getSystemResource("org/norvanex/cpp/AppActivity.class").toURI())
                .getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // relativize yields a path such as org/norvanex/cpp/AppActivity.class, matched
                // against the prefixes and turned into a class name by swapping slashes for dots
                // and dropping .class.
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class") && PROCESS_STATE.stream().anyMatch(name::startsWith)) {
                    // With initialize true the static initializers run, so the snapshot holds the
                    // values a class has right after loading.
                    Class<?> type = Class.forName(name.replace('/', '.').replace(".class", ""), true,
                            getClass().getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        // Synthetic fields, enum-typed fields and all static fields of enum
                        // classes are skipped and left as they are.
                        if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                                && !field.getType().isEnum() && !type.isEnum()) {
                            // Private fields need setAccessible before get and set.
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
            }
        }
        return fields;
    }

    protected AppActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected AppActivity launch(Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the activity is resumed
        // when launch returns.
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
