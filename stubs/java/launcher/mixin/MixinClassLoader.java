// Stand-in for Fabric Loader's class loading, part of the stand-in launcher. Set as the system class
// loader (-Djava.system.class.loader), it defines the game, the mod, the launcher and the tests
// itself, passing each class through Mixin's transformer, so the mixins named in fabric.mod.json
// are woven in. Everything else comes from the parent.
package launcher.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    private static final List<String> WOVEN = List.of("net.minecraft.", "net.fabricmc.", "com.terraformersmc.",
            "com.mojang.", "jp.velneria.", "launcher.Launcher");

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    static byte[] bytes(String className) throws IOException {
        try (InputStream in = getSystemResourceAsStream(className.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (WOVEN.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    byte[] b = bytes(name);
                    if (b == null) throw new ClassNotFoundException(name);
                    b = transformer().transformClass(MixinEnvironment.getCurrentEnvironment(), name, b);
                    c = defineClass(name, b, 0, b.length);
                } catch (IOException | ReflectiveOperationException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Starts Mixin on first use: adds the configs fabric.mod.json names and enters the default phase. */
    private synchronized IMixinTransformer transformer() throws IOException, ReflectiveOperationException {
        if (transformer != null) return transformer;
        MixinBootstrap.init();
        try (Reader in = new InputStreamReader(getParent().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement config : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return transformer = StandInMixinService.transformer;
    }
}
