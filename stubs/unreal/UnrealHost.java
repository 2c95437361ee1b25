package unreal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unreal engine host: loads the JNI stand-in library (built by the build from
 * unreal_stub.c, its path in the system property unreal.lib) and keeps every callbackMessageUnreal
 * call as "part:method(data)". A class loader can load a native library file only once, so each
 * loader of this class loads its own temporary copy.
 */
public final class UnrealHost {
    public static final List<String> messages = new ArrayList<>();
    private static boolean loaded = false;

    private UnrealHost() {
    }

    public static synchronized void load() {
        if (loaded) return;
        try {
            File copy = File.createTempFile("unrealstub", ".so");
            copy.deleteOnExit();
            Files.copy(new File(System.getProperty("unreal.lib")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
            loaded = true;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot load the Unreal stand-in library", e);
        }
    }

    public static void received(String part, String method, String data) {
        synchronized (messages) {
            messages.add(part + ":" + method + "(" + data + ")");
            messages.notifyAll();
        }
    }
}
