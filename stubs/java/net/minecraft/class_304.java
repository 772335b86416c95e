// Stand-in for Minecraft's KeyBinding (class_304) and KeyBinding.Category (class_11900).
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {
    public final String translationKey;
    public final int code;
    public final class_11900 category;
    private final AtomicInteger timesPressed = new AtomicInteger();

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** A key press from the launcher, taken by the next wasPressed. */
    public void press() { timesPressed.incrementAndGet(); }

    public boolean method_1436() { return timesPressed.getAndUpdate(n -> Math.max(0, n - 1)) > 0; }

    public boolean method_1417(class_11908 input) { return input.comp_4795() == code; }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
