/*
 * Passes each block update that the client world handles to the map after the handler finishes
 * (TAIL), with the world and the position.
 */
package jp.velneria.fastfastmap.mixin.client;

import jp.velneria.fastfastmap.map.FastMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public class ClientWorldMixin {

	@Inject(method = "method_41928", at = @At("TAIL"))
	private void onHandleBlockUpdate(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
		// The double cast is the usual mixin way to reach the target class_638 instance through
		// this.
		FastMap.getInstance().onBlockUpdate((class_638) (Object) this, pos);
	}
}
