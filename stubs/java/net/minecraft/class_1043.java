// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): upload copies the image's pixels.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
        width = image.width;
        height = image.height;
    }

    public void method_4524() { uploaded = image.pixels.clone(); }
}
